/*
 * Options screen that lets the superclass build its widgets, then replaces the
 * credits-and-attribution button with one that opens ImproveVersionScreen, using this screen as
 * parent. It finds the old button by comparing each Button's label with the localized credits
 * text. It clears that button's f_93624_ and f_93623_ flags rather than removing it, and adds the
 * new button at the same position and size. When no label matches, the new button goes to a fixed
 * fallback spot.
 */
package com.calvedex.bootstrap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public class ImproveOptionsScreen extends OptionsScreen {
    public ImproveOptionsScreen(Screen previousScreen, Options options) {
        super(previousScreen, options);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        String creditsText = I18n.m_118938_("options.credits_and_attribution");
        boolean replaced = false;

        // Swap the vanilla credits button for one that opens the Improve version screen.
        for (var renderable : this.f_169369_) {
            if (!(renderable instanceof Button button)) {
                continue;
            }
            // Matching relies on the translated string, so it works only while the label equals
            // that translation; only the first match is replaced.
            if (!button.m_6035_().getString().equals(creditsText)) {
                continue;
            }

            int x = button.m_252754_();
            int y = button.m_252907_();
            int width = button.m_5711_();
            int height = button.m_93694_();

            button.f_93624_ = false;
            button.f_93623_ = false;

            this.m_142416_(Button.m_253074_(Component.m_237113_("Версия Improve"), btn -> {
                        Minecraft minecraft = this.f_96541_;
                        if (minecraft != null) {
                            minecraft.m_91152_(new ImproveVersionScreen(this));
                        }
                    })
                    .m_252987_(x, y, width, height)
                    .m_253136_());

            replaced = true;
            break;
        }

        if (!replaced) {
            // The fallback button is 200×20, centred and 52 above the bottom, for example at x 327
            // on an 854-wide screen.
            this.m_142416_(Button.m_253074_(Component.m_237113_("Версия Improve"), btn -> {
                        Minecraft minecraft = this.f_96541_;
                        if (minecraft != null) {
                            minecraft.m_91152_(new ImproveVersionScreen(this));
                        }
                    })
                    .m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 52, 200, 20)
                    .m_253136_());
        }
    }
}
