// Stand-in for Minecraft (not served from Maven Central): an animation bound to a model's parts, applied at a time or a walk phase.
package net.minecraft.client.animation;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.AnimationState;

public class KeyframeAnimation {
    KeyframeAnimation(AnimationDefinition definition, ModelPart root) {
    }

    /** Poses the parts at the animation's time since it started (when it runs). */
    public void apply(AnimationState state, float ageInTicks) {
    }

    /** Poses the parts at the given time in milliseconds, scaled. */
    public void apply(long millis, float scale) {
    }

    /** Poses the parts at a walk phase and speed. */
    public void applyWalk(float walkAnimationPos, float walkAnimationSpeed, float timeMultiplier, float scaleFactor) {
    }
}
