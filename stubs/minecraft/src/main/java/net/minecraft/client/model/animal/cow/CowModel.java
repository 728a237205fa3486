// Stand-in for Minecraft (not served from Maven Central): the cow's model; its head part carries what sits on the head.
package net.minecraft.client.model.animal.cow;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class CowModel extends EntityModel<LivingEntityRenderState> {
    private final ModelPart head;

    public CowModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
    }

    public ModelPart getHead() {
        return head;
    }
}
