/*
 * Keeps, for each block object, the classification and the traits recorded for it, in one map that
 * both attach and classify fill. Either call may come first and creates the block's entry. Each
 * call succeeds only once per block. Lookups for a block that was never recorded give empty
 * results.
 */
package de.seltavel.wover.block.api.classify;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * What one block collected: its final {@link RuntimeClassification} and its attached {@link BlockTrait}s.
 */
public final class RuntimeTraits {
    /**
     * The classification stays null until classify runs. Traits start as an empty list so traitsOf
     * never returns null. The attached flag is needed because an empty trait list alone cannot
     * tell an attached block from an unattached one.
     */
    private static final class Entry {
        @Nullable RuntimeClassification classification;
        List<BlockTrait> traits = List.of();
        boolean attached;
    }

    /**
     * Keyed by reference identity, so two distinct block objects never share an entry.
     */
    private static final Reference2ObjectOpenHashMap<Block, Entry> BLOCKS = new Reference2ObjectOpenHashMap<>();

    private RuntimeTraits() {}

    public static void attach(Block block, List<BlockTrait> traits) {
        List<BlockTrait> copy = List.copyOf(traits);
        synchronized (BLOCKS) {
            Entry entry = BLOCKS.computeIfAbsent(block, b -> new Entry());
            if (entry.attached) {
                throw new IllegalStateException("Traits are already attached to " + block);
            }
            entry.traits = copy;
            entry.attached = true;
        }
        // The hooks run after the lock is released. Each trait gets runtime, and gets client only
        // when the loader reports the client environment, so a server never calls client.
        boolean client = FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
        for (BlockTrait trait : copy) {
            trait.runtime(block);
            if (client) {
                trait.client(block);
            }
        }
    }

    public static void classify(Block block, RuntimeClassification classification) {
        synchronized (BLOCKS) {
            Entry entry = BLOCKS.computeIfAbsent(block, b -> new Entry());
            if (entry.classification != null) {
                throw new IllegalStateException(block + " is already classified");
            }
            entry.classification = classification;
        }
    }

    /** The classification of {@code block}, if it was classified. */
    static Optional<RuntimeClassification> classificationOf(Block block) {
        Entry entry = BLOCKS.get(block);
        return entry == null ? Optional.empty() : Optional.ofNullable(entry.classification);
    }

    public static List<BlockTrait> traitsOf(Block block) {
        Entry entry = BLOCKS.get(block);
        return entry == null ? List.of() : entry.traits;
    }

    /**
     * Matches by identity of the TraitType and returns the first matching trait in attach order.
     */
    public static <T extends BlockTrait> Optional<T> find(Block block, TraitType<T> type) {
        for (BlockTrait trait : traitsOf(block)) {
            if (trait.type() == type) {
                return Optional.of((T) trait);
            }
        }
        return Optional.empty();
    }
}
