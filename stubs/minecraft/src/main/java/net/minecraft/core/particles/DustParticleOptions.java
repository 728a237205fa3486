// Stand-in for Minecraft (not served from Maven Central): coloured dust.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    /**
     * Any scale decodes here; Minecraft rejects one outside 0.01 to 4.
     */
    public static final MapCodec<DustParticleOptions> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("color").forGetter(DustParticleOptions::color),
            Codec.FLOAT.fieldOf("scale").forGetter(DustParticleOptions::scale)
    ).apply(i, DustParticleOptions::new));

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
