// Stand-in for the host (the game client): draws an entity in a GUI. Nothing is drawn.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.RemotePlayer;

import org.joml.Quaternionf;

public final class InventoryScreen {
    private InventoryScreen() {
    }

    public static void m_280432_(GuiGraphics guiGraphics, int x, int y, int scale, Quaternionf bodyRotation, Quaternionf cameraRotation, RemotePlayer entity) {
    }
}
