/*
 * Button with an empty label whose drawing override paints only the given texture at the button's
 * position, using the button's own width and height both for the drawn area and for the texture
 * size; the press action is passed straight to Button.
 */
package com.calvedex.bootstrap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class IconActionButton extends Button {
    private final ResourceLocation texture;

    public IconActionButton(int x, int y, int width, int height, ResourceLocation texture, OnPress onPress) {
        super(x, y, width, height, Component.m_237119_(), onPress, f_252438_);
        this.texture = texture;
    }

    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280163_(this.texture, this.m_252754_(), this.m_252907_(), 0.0F, 0.0F, this.f_93618_, this.f_93619_, this.f_93618_, this.f_93619_);
    }
}
