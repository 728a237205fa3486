// Stand-in for Minecraft (not served from Maven Central): how fast a living entity's legs swing.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;
    private float position;

    public void update(float target, float factor, float scale) {
        speed += (target - speed) * factor;
        position += speed * scale;
    }

    public float speed() {
        return speed;
    }

    public float position() {
        return position;
    }

    public boolean isMoving() {
        return speed > 1.0E-5F;
    }
}
