// Stand-in for the host (the game client): another player in a loaded world; a plain holder.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

public class RemotePlayer {
    public float f_20883_;
    public float f_20884_;
    public float f_19859_;
    public float f_19860_;
    public float f_20885_;
    public float f_20886_;

    private final GameProfile profile;
    private boolean onGround;
    private boolean invisible;
    private boolean noGravity;
    private boolean silent;
    private float yRot;
    private float xRot;
    private float health;
    private double x;
    private double y;
    private double z;

    public RemotePlayer(ClientLevel level, GameProfile profile) {
        this.profile = profile;
    }

    public String m_108564_() {
        return "default";
    }

    public ResourceLocation m_108560_() {
        // This is always the wide default skin, whatever the profile, while the game picks the
        // skin from the player's profile or id.
        return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public void m_21153_(float health) {
        this.health = health;
    }
}
