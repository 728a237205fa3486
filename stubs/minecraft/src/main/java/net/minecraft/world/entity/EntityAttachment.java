// Stand-in for Minecraft (not served from Maven Central): a named point on an entity (name tag, passenger seat...).
package net.minecraft.world.entity;

public enum EntityAttachment {
    PASSENGER, VEHICLE, NAME_TAG, WARDEN_CHEST
}
