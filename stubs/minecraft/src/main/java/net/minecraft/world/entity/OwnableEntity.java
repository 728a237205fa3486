// Stand-in for Minecraft (not served from Maven Central): an entity with an owner.
package net.minecraft.world.entity;

public interface OwnableEntity {
    LivingEntity getOwner();
}
