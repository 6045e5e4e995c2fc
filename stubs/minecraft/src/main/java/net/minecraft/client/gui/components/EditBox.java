// Stand-in for the host (the game client): a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = value -> true;
    private Consumer<String> responder;
    private boolean editable = true;
    private boolean bordered = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.change(this.value.substring(0, maxLength));
        }
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    /**
     * A value the filter refuses is not set; a longer one is cut to the maximum length.
     */
    public void m_94144_(String value) {
        if (this.filter.test(value)) {
            this.change(value.length() > this.maxLength ? value.substring(0, this.maxLength) : value);
        }
    }

    public String m_94155_() {
        return this.value;
    }

    public void m_94194_(boolean visible) {
        this.f_93624_ = visible;
    }

    public boolean m_94213_() {
        return this.f_93624_;
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public boolean m_94204_() {
        return this.f_93624_ && this.isFocused() && this.editable;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only backspace is handled, and it always removes the last character, while the game's
        // box also moves a cursor, deletes forward, selects, copies and pastes.
        if (!this.m_94204_() || keyCode != KEY_BACKSPACE) {
            return false;
        }
        if (!this.value.isEmpty() && this.filter.test(this.value.substring(0, this.value.length() - 1))) {
            this.change(this.value.substring(0, this.value.length() - 1));
        }
        return true;
    }

    /**
     * A typed character is added while the box takes input, within the maximum length and the
     * filter.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!this.m_94204_() || codePoint < ' ' || codePoint == 127 || codePoint == '§') {
            return false;
        }
        // Characters are only appended at the end, since there is no cursor, unlike the game's
        // box, which inserts at the cursor and replaces any selection.
        String next = this.value + codePoint;
        if (next.length() <= this.maxLength && this.filter.test(next)) {
            this.change(next);
        }
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (this.bordered) {
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, 0xFF000000);
        }
        if (!this.value.isEmpty()) {
            guiGraphics.m_280056_(this.font, this.value, this.m_252754_() + 4, this.m_252907_() + (this.f_93619_ - 8) / 2, this.editable ? 0xE0E0E0 : 0x707070, true);
        }
    }

    private void change(String value) {
        this.value = value;
        if (this.responder != null) {
            this.responder.accept(value);
        }
    }
}
