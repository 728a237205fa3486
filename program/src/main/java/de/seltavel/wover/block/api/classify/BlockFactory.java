package de.seltavel.wover.block.api.classify;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Builds a block from its resolved properties. Mods
 * {@link BlockFactories#register register} their factories under an id.
 */
public interface BlockFactory {
    /**
     * BlockDefinition calls this with the resolved properties, after any wall adjustments.
     */
    Block create(BlockBehaviour.Properties properties, FactoryContext context);

    /**
     * The factory's id: what it serialises as, and the key
     * {@link BlockFactories#register} files it under.
     */
    Identifier factoryId();

    /** The forms the blocks this factory builds show; none by default. */
    default Set<BlockForm> forms() {
        return Set.of();
    }
}
