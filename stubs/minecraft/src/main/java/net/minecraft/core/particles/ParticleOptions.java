// Stand-in for Minecraft (not served from Maven Central): a particle with its options; nothing is drawn.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
