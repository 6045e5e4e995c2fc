// Stand-in for the host (the game client): model layer names.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public final class ModelLayers {
    public static final ResourceLocation f_171162_ = new ResourceLocation("minecraft", "player");

    private ModelLayers() {
    }
}
