/*
 * Registers two simple particle types in the vanilla particle registry when the class initializes,
 * keeping their identifiers as public constants.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wunderlib.loader.api.registry.Particles;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The Story Kit's particle types. */
public final class StoryParticles {
    public static final Identifier SMILEY_ID = LibWoverStory.C.id("smiley");
    public static final Identifier SAD_SMILEY_ID = LibWoverStory.C.id("sad_smiley");

    /**
     * The IDs must stay above these lines, because static fields initialize in textual order and
     * register would otherwise receive null.
     */
    public static final SimpleParticleType SMILEY = register(SMILEY_ID);
    public static final SimpleParticleType SAD_SMILEY = register(SAD_SMILEY_ID);

    private StoryParticles() {
    }

    private static SimpleParticleType register(Identifier id) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, id, Particles.simple());
    }

    /**
     * Empty; calling it triggers class initialization and with it both registrations.
     */
    public static void initialize() {
    }
}
