// Stand-in for the host (the game client): the options screen, with the credits button and Done.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen lastScreen;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.m_237113_("Настройки"));
        // The options object is not kept and no option controls are built, unlike the game's
        // screen.
        this.lastScreen = lastScreen;
    }

    @Override
    protected void m_7856_() {
        // The credits screen is not part of the stand-in, so its button opens nothing.
        this.m_142416_(Button.m_253074_(Component.m_237113_(I18n.m_118938_("options.credits_and_attribution")), button -> {
                })
                .m_252987_(this.f_96543_ / 2 - 155, this.f_96544_ / 6 + 144, 150, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(CommonComponents.f_130660_, button -> this.f_96541_.m_91152_(this.lastScreen))
                .m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ / 6 + 168, 200, 20)
                .m_253136_());
    }
}
