// Stand-in for the host (the game client): a server's host and port.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    private ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Parses host[:port]; the port is 25565 when absent or not a number.
     */
    public static ServerAddress m_171864_(String value) {
        int colon = value.lastIndexOf(':');
        if (colon > 0) {
            try {
                return new ServerAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
            }
        }
        // A port that is not a number keeps the whole text as the host, so "a:x" gives host "a:x"
        // and port 25565, where the game gives an invalid address.
        return new ServerAddress(value, 25565);
    }

    @Override
    public String toString() {
        return this.host + ":" + this.port;
    }
}
