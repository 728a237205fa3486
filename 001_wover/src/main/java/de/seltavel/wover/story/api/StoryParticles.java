/*
 * Registers two simple particle types in the built-in particle registry under this module's ids
 * when the class initializes. initialize() exists only so callers can force that load. The id
 * fields sit above the type fields because static fields initialize in order and register reads
 * them.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.entrypoint.LibWoverStory;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * The smiley particles: {@link #SMILEY} and {@link #SAD_SMILEY}.
 */
public final class StoryParticles {
    public static final Identifier SMILEY_ID = LibWoverStory.C.id("smiley");
    public static final Identifier SAD_SMILEY_ID = LibWoverStory.C.id("sad_smiley");

    public static final SimpleParticleType SMILEY = register(SMILEY_ID);
    public static final SimpleParticleType SAD_SMILEY = register(SAD_SMILEY_ID);

    private StoryParticles() {
    }

    private static SimpleParticleType register(Identifier id) {
        return Registry.register(
                BuiltInRegistries.PARTICLE_TYPE, id, FabricParticleTypes.simple());
    }

    /**
     * Force the class to load (registering this module's particles).
     */
    public static void initialize() {
        // the static initializer registers
    }
}
