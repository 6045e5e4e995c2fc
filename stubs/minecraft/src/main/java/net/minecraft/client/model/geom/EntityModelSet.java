// Stand-in for the host (the game client): hands out model roots.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class EntityModelSet {
    public ModelPart m_171103_(ResourceLocation layer) {
        // Every layer gives a new empty part, while the game throws for a layer it does not know.
        return new ModelPart();
    }
}
