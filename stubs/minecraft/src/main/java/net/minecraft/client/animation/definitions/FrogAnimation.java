// Stand-in for Minecraft (not served from Maven Central): the frog's animations, by name.
package net.minecraft.client.animation.definitions;

import net.minecraft.client.animation.AnimationDefinition;

public final class FrogAnimation {
    /**
     * Each definition here has only a name, length and loop flag and no keyframes, unlike the
     * game's, so nothing moves.
     */
    public static final AnimationDefinition FROG_CROAK = new AnimationDefinition("frog_croak", 3.0F, false);
    public static final AnimationDefinition FROG_JUMP = new AnimationDefinition("frog_jump", 0.5F, false);
    public static final AnimationDefinition FROG_WALK = new AnimationDefinition("frog_walk", 1.25F, true);
    public static final AnimationDefinition FROG_SWIM = new AnimationDefinition("frog_swim", 1.0F, true);
    public static final AnimationDefinition FROG_IDLE_WATER = new AnimationDefinition("frog_idle_water", 3.0F, true);

    private FrogAnimation() {
    }
}
