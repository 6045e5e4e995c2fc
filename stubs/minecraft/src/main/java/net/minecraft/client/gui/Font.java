// Stand-in for the host (the game client): a fixed-width font measure.
package net.minecraft.client.gui;

public class Font {
    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        // Every character counts 6 wide, so "abc" measures 18, where the game sums each glyph's
        // own width.
        return text == null ? 0 : text.length() * 6;
    }
}
