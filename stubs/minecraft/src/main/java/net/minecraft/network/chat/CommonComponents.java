// Stand-in for the host (the game client): shared labels.
package net.minecraft.network.chat;

import net.minecraft.client.resources.language.I18n;

public final class CommonComponents {
    /**
     * Fixed when the class loads; the game's label is a translatable component, so it follows
     * language changes.
     */
    public static final Component f_130660_ = Component.m_237113_(I18n.m_118938_("gui.done"));

    private CommonComponents() {
    }
}
