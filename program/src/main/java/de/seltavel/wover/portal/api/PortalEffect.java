package de.seltavel.wover.portal.api;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.ExtraCodecs;

/**
 * Particles and sound of a portal effect.
 *
 * @param particle particle of the burst, if any
 * @param count    number of particles of the burst
 * @param spread   scatter of the burst around the effect position
 * @param sound    sound to play, if any
 */
public record PortalEffect(
        Optional<ParticleOptions> particle,
        int count,
        double spread,
        Optional<Holder<SoundEvent>> sound
) {
    /**
     * Particle options as a bare identifier for the simple ones and the object form for the
     * ones carrying additional data.
     */
    public static final Codec<ParticleOptions> PARTICLE = Codec
            .either(
                    BuiltInRegistries.PARTICLE_TYPE.byNameCodec().comapFlatMap(
                            type -> type instanceof SimpleParticleType simple
                                    ? DataResult.success(simple)
                                    : DataResult.error(() ->
                                            "The particle needs options, use the object form"),
                            Function.identity()
                    ),
                    ParticleTypes.CODEC
            )
            .xmap(
                    either -> either.map(s -> (ParticleOptions) s, Function.identity()),
                    options -> options instanceof SimpleParticleType simple
                            ? Either.left(simple)
                            : Either.right(options)
            );

    /**
     * Particle and sound are optional and absent means none; count defaults to 10 and must be
     * non-negative; spread defaults to 0.5 and has no range check. Particles are encoded as a bare
     * identifier when the options are a SimpleParticleType and in object form otherwise; a bare
     * identifier of a type that needs options is rejected.
     */
    public static final Codec<PortalEffect> CODEC = RecordCodecBuilder.create(i -> i.group(
            PARTICLE.optionalFieldOf("particle").forGetter(PortalEffect::particle),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("count", 10).forGetter(PortalEffect::count),
            Codec.DOUBLE.optionalFieldOf("spread", 0.5).forGetter(PortalEffect::spread),
            SoundEvent.CODEC.optionalFieldOf("sound").forGetter(PortalEffect::sound)
    ).apply(i, PortalEffect::new));
}
