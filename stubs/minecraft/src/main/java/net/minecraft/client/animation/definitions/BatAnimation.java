// Stand-in for Minecraft (not served from Maven Central): the bat's animations, by name.
package net.minecraft.client.animation.definitions;

import net.minecraft.client.animation.AnimationDefinition;

public final class BatAnimation {
    public static final AnimationDefinition BAT_FLYING = new AnimationDefinition("bat_flying", 0.5F, true);

    private BatAnimation() {
    }
}
