// Stand-in for the host (the game client): a model part's rotation and visibility.
package net.minecraft.client.model.geom;

public class ModelPart {
    public float f_104203_;
    public float f_104204_;
    public boolean f_104207_ = true;
}
