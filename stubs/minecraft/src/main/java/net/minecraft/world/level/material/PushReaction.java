// Stand-in for Minecraft (not served from Maven Central): how a block reacts to a piston.
package net.minecraft.world.level.material;

public enum PushReaction {
    PUSH_PULL, POPPED, IMMOVEABLE, PUSH_ONLY
}
