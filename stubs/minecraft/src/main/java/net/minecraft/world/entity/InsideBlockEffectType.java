// Stand-in for Minecraft (not served from Maven Central): an effect a block has on an entity inside it.
package net.minecraft.world.entity;

public enum InsideBlockEffectType {
    FREEZE, CLEAR_FREEZE, FIRE_IGNITE, LAVA_IGNITE, EXTINGUISH
}
