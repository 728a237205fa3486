package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;

import org.jetbrains.annotations.Nullable;

/**
 * The particles a portal block gives off: which particle, if any, and how it moves.
 *
 * @param particle the particle, written like {@link PortalEffect#PARTICLE}; none when empty
 * @param motion   how the particles move
 */
public record PortalParticles(Optional<ParticleOptions> particle, PortalMotion motion) {
    /** No particles. */
    public static final PortalParticles NONE = new PortalParticles(Optional.empty(), PortalMotion.NONE);
    /**
     * Stands for "the particles of the portal's look"; recognised by identity, so it is an
     * instance of its own.
     */
    public static final PortalParticles LOOK_DEFAULT = new PortalParticles(Optional.empty(), PortalMotion.NONE);

    public static final Codec<PortalParticles> CODEC = RecordCodecBuilder.create(i -> i.group(
            PortalEffect.PARTICLE.optionalFieldOf("particle").forGetter(PortalParticles::particle),
            PortalMotion.CODEC.optionalFieldOf("motion", PortalMotion.RANDOM).forGetter(PortalParticles::motion)
    ).apply(i, PortalParticles::new));

    /**
     * The particle as it shows on a block of the given tint: dust takes the tint's colour unless
     * the tint is opaque white; other particles show as they are. {@code null} without a particle.
     */
    @Nullable
    public ParticleOptions colored(int color) {
        return particle.map(p -> p instanceof DustParticleOptions dust && color != 0xFFFFFFFF && color != -1
                ? new DustParticleOptions(color & 0xFFFFFF, dust.scale())
                : p).orElse(null);
    }
}
