// Stand-in for the host (the game client): the vanilla title screen the host opens at start.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        // No buttons are added, unlike the game's title screen.
        super(Component.m_237113_("Title"));
    }
}
