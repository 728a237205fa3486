// Stand-in for Minecraft (not served from Maven Central): a keyframed animation of named model parts. The game's own animations
// are named only here (their keyframes are not rebuilt), so baking one gives an animation that moves nothing.
package net.minecraft.client.animation;

import net.minecraft.client.model.geom.ModelPart;

public record AnimationDefinition(String name, float lengthInSeconds, boolean looping) {
    public KeyframeAnimation bake(ModelPart root) {
        return new KeyframeAnimation(this, root);
    }
}
