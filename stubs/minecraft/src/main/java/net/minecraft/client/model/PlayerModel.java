// Stand-in for the host (the game client): the player model's parts. Nothing is drawn.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class PlayerModel<T> extends EntityModel<T> {
    public final ModelPart f_102808_ = new ModelPart();
    public final ModelPart f_102809_ = new ModelPart();
    public final ModelPart f_102810_ = new ModelPart();
    public final ModelPart f_102811_ = new ModelPart();
    public final ModelPart f_102812_ = new ModelPart();
    public final ModelPart f_102813_ = new ModelPart();
    public final ModelPart f_102814_ = new ModelPart();
    public final ModelPart f_103374_ = new ModelPart();
    public final ModelPart f_103375_ = new ModelPart();
    public final ModelPart f_103376_ = new ModelPart();
    public final ModelPart f_103377_ = new ModelPart();
    public final ModelPart f_103378_ = new ModelPart();
    public boolean f_102817_;

    /**
     * The root and the slim flag are ignored, and every part is a fresh one, where the game's
     * model takes its parts from the root.
     */
    public PlayerModel(ModelPart root, boolean slim) {
    }

    public void m_8009_(boolean visible) {
        for (ModelPart part : List.of(this.f_102808_, this.f_102809_, this.f_102810_, this.f_102811_, this.f_102812_, this.f_102813_, this.f_102814_,
                this.f_103374_, this.f_103375_, this.f_103376_, this.f_103377_, this.f_103378_)) {
            part.f_104207_ = visible;
        }
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
    }
}
