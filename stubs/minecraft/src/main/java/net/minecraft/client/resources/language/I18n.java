// Stand-in for the host (the game client): the few translations the stand-in's own screens use.
package net.minecraft.client.resources.language;

import java.util.Map;

public final class I18n {
    /**
     * These three fixed entries are all there is, while the game loads the selected language's
     * whole table.
     */
    private static final Map<String, String> LANGUAGE = Map.of(
            "gui.done", "Готово",
            "gui.back", "Назад",
            "options.credits_and_attribution", "Авторы и лицензии..."
    );

    private I18n() {
    }

    /**
     * An unknown key is its own translation.
     */
    public static String m_118938_(String key) {
        return LANGUAGE.getOrDefault(key, key);
    }
}
