// Stand-in for the host (the game client): the client's options, only passed on.
package net.minecraft.client;

public class Options {
}
