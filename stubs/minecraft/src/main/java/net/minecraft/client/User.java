// Stand-in for the host (the game client): the local player.
package net.minecraft.client;

import java.util.UUID;

public class User {
    private final UUID uuid;

    /**
     * Only a UUID here; the game's User also holds a name, an access token and an account type.
     */
    public User(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID m_240411_() {
        return this.uuid;
    }
}
