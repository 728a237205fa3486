// Stand-in for Minecraft (not served from Maven Central): a part of an entity model: its pose (offset and rotation in radians),
// its cubes and its named children. Nothing is drawn.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
    private PartPose initialPose = PartPose.ZERO;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.children = children;
    }

    /** Takes the pose as the one {@link #resetPose()} returns to. */
    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
        resetPose();
    }

    /** Back to the initial pose, children included. */
    public void resetPose() {
        x = initialPose.x();
        y = initialPose.y();
        z = initialPose.z();
        xRot = initialPose.xRot();
        yRot = initialPose.yRot();
        zRot = initialPose.zRot();
        for (ModelPart child : children.values()) child.resetPose();
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Moves the pose to this part's pivot (in sixteenths of a block) and turns it by the part's rotation. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
    }

    /** One box of a part: its corner and size in sixteenths of a block. */
    public record Cube(float minX, float minY, float minZ, float width, float height, float depth) {
    }
}
