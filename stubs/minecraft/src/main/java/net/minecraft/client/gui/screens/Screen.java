// Stand-in for the host (the game client): a screen and its widgets. Clicks go to the first
// widget that takes them, which gains focus; keys and typed characters go to the focused widget.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class Screen {
    private static final int KEY_ESCAPE = 256;

    protected final Component f_96539_;
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;
    protected final List<AbstractWidget> f_169369_ = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /**
     * Starts the screen at the window's GUI size. This is the host's part.
     */
    public void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        this.m_169413_();
        this.m_7856_();
    }

    public Component getTitle() {
        return this.f_96539_;
    }

    public List<AbstractWidget> widgets() {
        return this.f_169369_;
    }

    public Minecraft getMinecraft() {
        return this.f_96541_;
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        this.f_169369_.add(widget);
        return widget;
    }

    protected void m_169411_(AbstractWidget widget) {
        this.f_169369_.remove(widget);
        if (this.focused == widget) {
            this.m_7522_(null);
        }
    }

    protected void m_169413_() {
        this.f_169369_.clear();
        this.m_7522_(null);
    }

    protected void m_7856_() {
    }

    public void m_86600_() {
    }

    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(this.f_169369_)) {
            widget.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    public void m_280273_(GuiGraphics guiGraphics) {
        // Nothing is drawn; only the event is posted, while the game's screen first draws its
        // dimmed or dirt background.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.BackgroundRendered(this, guiGraphics));
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : List.copyOf(this.f_169369_)) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                this.m_7522_(widget);
                return true;
            }
        }
        return false;
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE && this.m_6913_()) {
            // Escape clears the screen directly, while in the game it goes through the screen's
            // close method, which a screen can override to go elsewhere.
            this.f_96541_.m_91152_(null);
            return true;
        }
        // Keys reach only the focused widget, while the game's screen also moves focus with Tab
        // and the arrow keys.
        return this.focused != null && this.focused.m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean m_5534_(char codePoint, int modifiers) {
        return this.focused != null && this.focused.m_5534_(codePoint, modifiers);
    }

    public AbstractWidget m_7222_() {
        return this.focused;
    }

    public void m_7522_(AbstractWidget widget) {
        if (this.focused != null) {
            this.focused.setFocused(false);
        }
        this.focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    protected void m_264313_(AbstractWidget widget) {
        this.m_7522_(widget);
    }

    public boolean m_6913_() {
        return true;
    }
}
