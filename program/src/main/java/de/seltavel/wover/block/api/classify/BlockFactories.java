/*
 * Maps ids to block factories. register() wraps a creator and its forms in a record filed under
 * the mod's id for the path, and get() and all() read that same registry. CODEC turns an id into
 * the factory registered under it, and a factory back into its id, so decoding only succeeds for
 * factories registered by then.
 */
package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.seltavel.wover.block.impl.classify.IdRegistry;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The registered block factories, by id; {@link #CODEC} serialises a factory
 * as its id.
 */
public final class BlockFactories {
    private BlockFactories() {}

    private static final IdRegistry<BlockFactory> REGISTRY =
            new IdRegistry<>("block factory", BlockFactory::factoryId);

    /**
     * An unknown id yields a DataResult error naming that id instead of throwing.
     */
    public static final Codec<BlockFactory> CODEC = Identifier.CODEC.flatXmap(
            id -> BlockFactories.get(id)
                    .map(DataResult::<BlockFactory>success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown block factory " + id)),
            f -> DataResult.success(f.factoryId())
    );

    /**
     * The forms component also serves as BlockFactory.forms(), so a registered factory reports the
     * forms given at registration.
     */
    private record Registered(Identifier id, BlockCreator delegate, Set<BlockForm> forms) implements BlockFactory {
        @Override
        public Block create(BlockBehaviour.Properties properties, FactoryContext context) {
            return delegate.create(properties, context);
        }

        @Override
        public Identifier factoryId() {
            return id;
        }

        @Override
        public String toString() {
            return "factory " + id;
        }
    }

    /**
     * Registers a factory under the mod's id for {@code path}.
     */
    public static BlockFactory register(ModCore core, String path, BlockCreator creator, BlockForm... forms) {
        // Set.of throws on a duplicate or null form, e.g. when the same form is passed twice.
        return REGISTRY.register(new Registered(core.id(path), creator, Set.of(forms)));
    }

    public static BlockFactory register(ModCore core, String path, Function<BlockBehaviour.Properties, Block> factory,
                                        BlockForm... forms) {
        // Adapts a one-argument factory by ignoring the factory context.
        return register(core, path, (properties, ctx) -> factory.apply(properties), forms);
    }

    /** The factory registered under {@code id}, or empty if none. */
    public static Optional<BlockFactory> get(Identifier id) {
        return REGISTRY.get(id);
    }

    public static Collection<BlockFactory> all() {
        return REGISTRY.all();
    }
}
