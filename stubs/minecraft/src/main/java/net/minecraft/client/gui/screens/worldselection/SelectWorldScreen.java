// Stand-in for the host (the game client): the singleplayer world list, here with Back only.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;

    public SelectWorldScreen(Screen lastScreen) {
        // Fixed title text; the game's screen takes its title from a translation key.
        super(Component.m_237113_("Одиночная игра"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void m_7856_() {
        this.m_142416_(Button.m_253074_(Component.m_237113_(I18n.m_118938_("gui.back")), button -> this.f_96541_.m_91152_(this.lastScreen))
                .m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 28, 200, 20)
                .m_253136_());
    }
}
