// Stand-in for Minecraft (not served from Maven Central): an entity model: a tree of parts posed from the render state.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<S extends EntityRenderState> {
    protected final ModelPart root;

    protected EntityModel(ModelPart root) {
        this.root = root;
    }

    public void setupAnim(S state) {
    }

    /** Puts every part back to the pose it was built with. */
    public void resetPose() {
        root.resetPose();
    }
}
