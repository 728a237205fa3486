package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.block.api.BlockDefinition;
import de.seltavel.wover.block.api.classify.BlockClassification;
import de.seltavel.wover.block.api.classify.BlockFactory;
import de.seltavel.wover.block.api.classify.Role;
import de.seltavel.wover.core.api.condition.DefinitionCondition;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Process-wide tables keyed by Block identity, since the reference map compares with ==. Each
 * table is guarded by its own lock.
 */
public final class ClassifiedBlocks {
    /**
     * Resolved state per block, the table countFor and findTrait read.
     */
    private static final Reference2ObjectOpenHashMap<Block, ResolvedBlock> BLOCKS =
            new Reference2ObjectOpenHashMap<>();
    /**
     * The classification as authored, kept apart from the resolved state.
     */
    private static final Reference2ObjectOpenHashMap<Block, BlockClassification> AUTHORED =
            new Reference2ObjectOpenHashMap<>();
    /**
     * Factories, item, roles and condition per block.
     */
    private static final Reference2ObjectOpenHashMap<Block, Definition> DEFINITIONS =
            new Reference2ObjectOpenHashMap<>();

    private ClassifiedBlocks() {
    }

    /**
     * What was defined for a block besides its classification: its block and item factories, whether it has an
     * item, its roles and its registration condition.
     */
    public record Definition(
            @org.jetbrains.annotations.Nullable BlockFactory factory,
            @org.jetbrains.annotations.Nullable BlockDefinition.BlockItemFactory itemFactory,
            boolean noItem,
            Map<Role, Identifier> roles,
            DefinitionCondition condition,
            @org.jetbrains.annotations.Nullable Identifier roleOf,
            boolean fileBacked
    ) {
    }

    public static void storeDefinition(Block block, Definition definition) {
        // Each method takes only one table's lock, so two locks are never held at once.
        synchronized (DEFINITIONS) {
            // A later store for the same block replaces the earlier definition.
            DEFINITIONS.put(block, definition);
        }
    }

    public static Optional<Definition> definition(Block block) {
        synchronized (DEFINITIONS) {
            return Optional.ofNullable(DEFINITIONS.get(block));
        }
    }

    public static void store(Block block, ResolvedBlock resolved) {
        synchronized (BLOCKS) {
            BLOCKS.put(block, resolved);
        }
    }

    /**
     * Stores the classification a block was authored with, kept apart from its resolved state in
     * {@link #BLOCKS}.
     */
    public static void storeAuthored(Block block, BlockClassification classification) {
        synchronized (AUTHORED) {
            AUTHORED.put(block, classification);
        }
    }

    public static Optional<BlockClassification> authored(Block block) {
        synchronized (AUTHORED) {
            return Optional.ofNullable(AUTHORED.get(block));
        }
    }

    public static Optional<ResolvedBlock> find(Block block) {
        synchronized (BLOCKS) {
            return Optional.ofNullable(BLOCKS.get(block));
        }
    }

    /**
     * How many of the resolved blocks are registered under the given namespace.
     */
    public static int countFor(String namespace) {
        int count = 0;
        synchronized (BLOCKS) {
            // The whole scan runs under the BLOCKS lock.
            for (Block block : BLOCKS.keySet()) {
                if (BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals(namespace)) count++;
            }
        }
        return count;
    }

    /** Whether the block's definition has a condition other than {@link DefinitionCondition#always()}. */
    public static boolean isConditional(Block block) {
        // This uses equals, where the file writer compares with always() by identity. No
        // definition counts as unconditional.
        return definition(block).map(d -> !d.condition().equals(DefinitionCondition.always()))
                .orElse(false);
    }

    /**
     * First trait of a type among a block's datagen traits.
     */
    public static <T> Optional<T> findTrait(Block block, Class<T> type) {
        // The BLOCKS lock covers only the lookup; the trait search runs outside it and returns the
        // first match in list order.
        return find(block)
                .flatMap(resolved -> resolved.datagenTraits().stream()
                        .filter(type::isInstance).map(type::cast).findFirst());
    }
}
