/*
 * Static drawing helpers for the custom menu: a background stretched over the whole screen, the
 * title logo centred near the top, and a pulsing, tilted splash text anchored near the logo's
 * lower-right corner.
 */
package com.calvedex.bootstrap;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class ImproveMenuVisuals {
    public static final ResourceLocation MINECRAFT_LOGO = ResourceLocation.withDefaultNamespace("textures/gui/title/minecraft.png");
    public static final ResourceLocation BACKGROUND = new ResourceLocation(ImproveBootstrapMod.MOD_ID, "textures/gui/custom_menu_background.png");

    private ImproveMenuVisuals() {
    }

    public static void renderFullBackground(GuiGraphics guiGraphics, int width, int height) {
        guiGraphics.m_280163_(BACKGROUND, 0, 0, 0.0F, 0.0F, width, height, width, height);
    }

    public static void renderMenuLogo(GuiGraphics guiGraphics, Font font, int width, int height) {
        RenderSystem.enableBlend();

        int logoWidth = 256;
        int logoHeight = 44;
        int logoX = (width - logoWidth) / 2;
        int logoY = 18;

        // Takes the top 256×44 region of a texture addressed as 256×64.
        guiGraphics.m_280163_(MINECRAFT_LOGO, logoX, logoY, 0.0F, 0.0F, logoWidth, logoHeight, 256, 64);
        renderImproveSplash(guiGraphics, font, logoX, logoY, logoWidth, logoHeight);
    }

    private static void renderImproveSplash(GuiGraphics guiGraphics, Font font, int logoX, int logoY, int logoWidth, int logoHeight) {
        String splash = "Improve Edition";

        guiGraphics.m_280168_().m_85836_();
        // Moves the origin 18 left and 8 above the logo's bottom-right corner, then tilts it by
        // -18 degrees before scaling.
        guiGraphics.m_280168_().m_252880_(logoX + logoWidth - 18, logoY + logoHeight - 8, 0.0F);
        guiGraphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-18.0F));

        // The sine completes one cycle per 1000 units of the time value. Its absolute value times
        // 0.1 keeps pulse between 1.7 and 1.8. Dividing by text width plus 32 shrinks longer text:
        // a width of 80 gives about 1.61 at the peak.
        float pulse = 1.8F - Mth.m_14154_(Mth.m_14031_((float) (Util.m_137550_() % 1000L) / 1000.0F * ((float) Math.PI * 2F)) * 0.1F);
        float scale = pulse * 100.0F / (font.m_92895_(splash) + 32.0F);

        guiGraphics.m_280168_().m_85841_(scale, scale, scale);
        guiGraphics.m_280137_(font, splash, 0, -8, 0xFFFF55);
        guiGraphics.m_280168_().m_85849_();
    }
}
