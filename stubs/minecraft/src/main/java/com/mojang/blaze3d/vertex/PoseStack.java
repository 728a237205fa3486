// Stand-in for Mojang's Blaze3D (part of Minecraft, not served from Maven Central): a stack of 3D transforms, kept as matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f()));
    }

    public void pushPose() {
        poses.push(new Pose(new Matrix4f(poses.peek().pose())));
    }

    public void popPose() {
        poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    public void translate(double x, double y, double z) {
        poses.peek().pose().translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        poses.peek().pose().scale(x, y, z);
    }

    public void mulPose(Quaternionfc rotation) {
        poses.peek().pose().rotate(rotation);
    }

    public void mulPose(org.joml.Matrix4fc transform) {
        poses.peek().pose().mul(transform);
    }

    /** One transform of the stack. */
    public record Pose(Matrix4f pose) {
    }
}
