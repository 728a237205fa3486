/*
 * Keeps block item factories by id. register() wraps a creator in a record that answers under the
 * mod's id for the path, and get() and all() read that same registry. CODEC writes a factory as
 * its id and reads an id back through get(), so only registered factories decode.
 * BlockDefinition.BlockItemFactory is the type stored and serialised.
 */
package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.seltavel.wover.block.api.BlockDefinition;
import de.seltavel.wover.block.impl.classify.IdRegistry;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The registered block item factories, by id: the item counterpart of
 * {@link BlockFactories}.
 */
public final class BlockItemFactories {
    private BlockItemFactories() {}

    private static final IdRegistry<BlockDefinition.BlockItemFactory> REGISTRY =
            new IdRegistry<>("block item factory", BlockDefinition.BlockItemFactory::factoryId);

    /**
     * An unknown id yields a DataResult error, not an exception.
     */
    public static final Codec<BlockDefinition.BlockItemFactory> CODEC = Identifier.CODEC.flatXmap(
            id -> BlockItemFactories.get(id)
                    .map(DataResult::<BlockDefinition.BlockItemFactory>success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown block item factory " + id)),
            f -> DataResult.success(f.factoryId())
    );

    /**
     * Forwards to the creator unchanged, wall included; its id is what the codec writes.
     */
    private record Registered(Identifier id, BlockItemCreator delegate) implements BlockDefinition.BlockItemFactory {
        @Override
        public BlockItem create(Block block, @Nullable Block wallBlock, Item.Properties properties) {
            return delegate.create(block, wallBlock, properties);
        }

        @Override
        public Identifier factoryId() {
            return id;
        }

        @Override
        public String toString() {
            return "block item factory " + id;
        }
    }

    /**
     * Registers a factory under the mod's id for {@code path}.
     */
    public static BlockDefinition.BlockItemFactory register(ModCore core, String path, BlockItemCreator creator) {
        return REGISTRY.register(new Registered(core.id(path), creator));
    }

    /** The factory registered under {@code id}, or empty if none. */
    public static Optional<BlockDefinition.BlockItemFactory> get(Identifier id) {
        return REGISTRY.get(id);
    }

    public static Collection<BlockDefinition.BlockItemFactory> all() {
        return REGISTRY.all();
    }
}
