/*
 * Registers the wover chunk generator's codec under the mod's chunk_generator id, at most once per
 * run.
 */
package de.seltavel.wover.generator.impl.chunkgenerator;

import de.seltavel.wover.entrypoint.LibWoverWorldGenerator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

import org.jetbrains.annotations.ApiStatus;

/**
 * Registers the chunk generator of wover with the game.
 */
public class ChunkGeneratorManagerImpl {
    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Later calls return at once, so the codec is registered only on the first call.
        if (didInit) return;
        didInit = true;
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, LibWoverWorldGenerator.C.id("chunk_generator"), WoverChunkGeneratorImpl.CODEC);
    }
}
