/*
 * A status screen that shows BootstrapStatus data: each m_86600_ call runs
 * BootstrapStatus.refresh() before the parent logic, and each m_88315_ call draws the title, a
 * colored footer line, the version line and the detail lines, all centered on f_96543_ / 2.
 */
package com.calvedex.bootstrap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ImproveVersionScreen extends Screen {

    private final Screen parent;

    public ImproveVersionScreen(Screen parent) {
        super(Component.m_237113_("Версия Improve"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The single button's action passes the screen given to the constructor to
        // f_96541_.m_91152_, and does nothing when f_96541_ is null; an x of f_96543_ / 2 - 100
        // centers its 200 pixel width.
        m_142416_(Button.m_253074_(CommonComponents.f_130660_, btn -> {
                    if (f_96541_ != null) {
                        f_96541_.m_91152_(parent);
                    }
                })
                .m_252987_(this.f_96543_ / 2 - 100, this.f_96544_ - 28, 200, 20)
                .m_253136_());
    }

    @Override
    public void m_86600_() {
        BootstrapStatus.refresh();
        super.m_86600_();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 18, 0xFFFFFF);
        guiGraphics.m_280137_(this.f_96547_, BootstrapStatus.getFooterText(), this.f_96543_ / 2, 42, BootstrapStatus.getFooterColor());
        guiGraphics.m_280137_(this.f_96547_, BootstrapStatus.getVersionLine(), this.f_96543_ / 2, 56, 0xCFCFCF);

        // Detail lines start at y 76 and step 11 pixels, so the third line sits at 98.
        int y = 76;
        for (String line : BootstrapStatus.getDetailsSnapshot()) {
            guiGraphics.m_280137_(this.f_96547_, line, this.f_96543_ / 2, y, 0xCFCFCF);
            y += 11;
        }
    }
}
