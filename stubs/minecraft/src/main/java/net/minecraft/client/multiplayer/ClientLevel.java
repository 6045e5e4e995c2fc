// Stand-in for the host (the game client): a loaded world. The menus never have one.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
