package de.seltavel.wunderlib.loader.api.registry;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Particle types for a mod to register.
 */
public final class Particles {
    private Particles() {
    }

    public static SimpleParticleType simple() {
        return FabricParticleTypes.simple();
    }
}
