package de.seltavel.wover.portal.api;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.ExtraCodecs;

/**
 * A particle burst and a sound, played where something happens.
 *
 * @param particle the particle, a bare id for a simple particle
 * @param count    how many to spawn
 * @param spread   how far the particles spread
 * @param sound    the sound, nothing when unset
 */
public record PortalEffect(
    Optional<ParticleOptions> particle,
    int count,
    double spread,
    Optional<Holder<SoundEvent>> sound
) {
    /**
     * A simple particle is written as its bare type id. A type that needs options fails in that
     * form and must use the object form read by ParticleTypes.CODEC. On encoding, every
     * SimpleParticleType takes the bare id.
     */
    public static final Codec<ParticleOptions> PARTICLE = Codec.either(
        BuiltInRegistries.PARTICLE_TYPE.byNameCodec().comapFlatMap(
            type -> type instanceof SimpleParticleType simple
                    ? DataResult.success(simple)
                    : DataResult.error(() -> "The particle needs options, use the object form"),
            type -> type
        ),
        ParticleTypes.CODEC
    ).xmap(
        either -> either.map(simple -> simple, options -> options),
        options -> options instanceof SimpleParticleType simple ? Either.left(simple) : Either.right(options)
    );

    /**
     * count must be non-negative and defaults to 10; spread defaults to 0.5.
     */
    public static final Codec<PortalEffect> CODEC = RecordCodecBuilder
        .create(i -> i.group(
            PARTICLE.optionalFieldOf("particle").forGetter(PortalEffect::particle),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("count", 10).forGetter(PortalEffect::count),
            Codec.DOUBLE.optionalFieldOf("spread", 0.5).forGetter(PortalEffect::spread),
            SoundEvent.CODEC.optionalFieldOf("sound").forGetter(PortalEffect::sound)
        ).apply(i, PortalEffect::new));
}
