// Stand-in for the host (the game client): nothing is drawn; each frame's strings, tooltips and
// textures are recorded, at their screen positions, so the host can print the frame.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {
    }

    public record Texture(ResourceLocation location, int x, int y, int width, int height) {
    }

    private final PoseStack pose = new PoseStack();
    private final List<Text> texts = new ArrayList<>();
    private final List<Text> tooltips = new ArrayList<>();
    private final List<Texture> textures = new ArrayList<>();

    public PoseStack m_280168_() {
        return this.pose;
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector3f at = this.pose.transform(x, y);
        this.texts.add(new Text(text, Math.round(at.x), Math.round(at.y), color));
        return x + font.m_92895_(text);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        this.m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        this.m_280137_(font, text.getString(), centerX, y, color);
    }

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        this.tooltips.add(new Text(text.getString(), mouseX, mouseY, 0xFFFFFF));
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        Vector3f from = this.pose.transform(x, y);
        Vector3f to = this.pose.transform(x + width, y + height);
        this.textures.add(new Texture(texture, Math.round(from.x), Math.round(from.y), Math.round(to.x - from.x), Math.round(to.y - from.y)));
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // regionWidth and regionHeight are dropped: the game stretches that texture region over
        // width by height, while only the target box is recorded here.
        this.m_280163_(texture, x, y, u, v, width, height, textureWidth, textureHeight);
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    public void m_280618_() {
    }

    /**
     * Only this stub has these getters; the game's class records nothing it draws.
     */
    public List<Text> texts() {
        return this.texts;
    }

    public List<Text> tooltips() {
        return this.tooltips;
    }

    public List<Texture> textures() {
        return this.textures;
    }
}
