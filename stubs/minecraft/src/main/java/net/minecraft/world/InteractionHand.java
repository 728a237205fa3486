// Stand-in for Minecraft (not served from Maven Central): the hand a player acts with.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
