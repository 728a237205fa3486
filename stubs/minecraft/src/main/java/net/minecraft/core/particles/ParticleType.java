// Stand-in for Minecraft (not served from Maven Central): a kind of particle, with the codec of its options.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;

public abstract class ParticleType<T extends ParticleOptions> {
    protected ParticleType(boolean overrideLimiter) {
    }

    public abstract MapCodec<T> codec();
}
