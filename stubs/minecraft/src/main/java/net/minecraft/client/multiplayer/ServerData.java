// Stand-in for the host (the game client): a server list entry.
package net.minecraft.client.multiplayer;

public class ServerData {
    private final String name;
    private final String ip;
    private final boolean lan;

    public ServerData(String name, String ip, boolean lan) {
        this.name = name;
        this.ip = ip;
        this.lan = lan;
    }
}
