// Stand-in for Minecraft (not served from Maven Central): a kind of damage, by its message id.
package net.minecraft.world.damagesource;


public record DamageType(String msgId, float exhaustion) {
}
