// Stand-in for the host (the game client): a layer that bakes into a model root.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    public ModelPart m_171564_() {
        // Gives an empty part, while the game bakes the layer's mesh into it.
        return new ModelPart();
    }
}
