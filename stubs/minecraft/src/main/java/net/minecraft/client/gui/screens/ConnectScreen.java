// Stand-in for the host (the game client): shows the target and connects nowhere, since the game
// server is not rebuilt.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final ServerAddress address;

    private ConnectScreen(ServerAddress address) {
        super(Component.m_237113_("Подключение"));
        this.address = address;
    }

    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData serverData, boolean quickPlay) {
        // The parent screen, server entry and quick-play flag are ignored, while the game keeps
        // the parent to return to on cancel or failure.
        minecraft.m_91152_(new ConnectScreen(address));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.m_280137_(this.f_96547_, "Подключение к " + this.address, this.f_96543_ / 2, this.f_96544_ / 2 - 50, 0xFFFFFF);
    }
}
