package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.story.impl.NpcSpawnLocationRegistryImpl;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * Decides where an NPC spawns, as a data-driven type. Pick a built-in from {@link NpcSpawnAt}, or register
 * your own through {@link NpcSpawnLocationRegistry#register}.
 *
 * <p>{@link #findTarget} lets the type search the world however it wants.
 */
public interface NpcSpawnLocation {
    /**
     * Picks the codec by the registry name in the "type" field. A type must be registered before a
     * value of it is decoded or encoded.
     */
    Codec<NpcSpawnLocation> CODEC = NpcSpawnLocationRegistryImpl.SPAWN_LOCATIONS
            .byNameCodec()
            .dispatch("type", NpcSpawnLocation::codec, Function.identity());

    /**
     * Must return the exact instance passed to register; encoding looks up its registry name to
     * write "type".
     */
    MapCodec<? extends NpcSpawnLocation> codec();

    /** The position to spawn at, if any. */
    default Optional<BlockPos> findTarget(ServerPlayer player, RandomSource random) {
        // An empty result means the type offers no position to spawn at.
        return Optional.empty();
    }

    /** Whether finding the target is an expensive world search. */
    default boolean isExpensive() {
        return false;
    }
}
