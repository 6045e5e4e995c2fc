// Stand-in for the host (the game client): the running client with its window's GUI size.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    /**
     * Stays null: no world is loaded in the menus.
     */
    public ClientLevel f_91073_;

    private final User user;
    private final int guiWidth;
    private final int guiHeight;
    private final ResourceManager resourceManager = new ResourceManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private Screen screen;

    /**
     * The GUI size stays fixed here, where the game reads it from its window whenever a screen
     * opens.
     */
    public Minecraft(User user, int guiWidth, int guiHeight) {
        this.user = user;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /**
     * Lets the listeners of ScreenEvent.Opening swap the screen, then starts the one they leave.
     * With no world loaded, null opens the title screen.
     */
    public void m_91152_(Screen newScreen) {
        // Unlike the game, the replaced screen gets no removed() call.
        if (newScreen == null && this.f_91073_ == null) {
            newScreen = new TitleScreen();
        }
        ScreenEvent.Opening event = new ScreenEvent.Opening(this.screen, newScreen);
        MinecraftForge.EVENT_BUS.post(event);
        this.screen = event.getNewScreen();
        if (this.screen != null) {
            this.screen.init(this, this.guiWidth, this.guiHeight);
        }
    }

    /**
     * The game has no such getter; its current screen is a public field.
     */
    public Screen currentScreen() {
        return this.screen;
    }

    public User m_91094_() {
        return this.user;
    }

    public ResourceManager m_91098_() {
        return this.resourceManager;
    }

    public EntityModelSet m_167973_() {
        return this.entityModels;
    }

    public RenderBuffers m_91269_() {
        return this.renderBuffers;
    }
}
