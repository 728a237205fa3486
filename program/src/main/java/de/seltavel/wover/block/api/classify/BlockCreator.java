/*
 * Functional form of a block factory: builds a block from properties and factory context.
 */
package de.seltavel.wover.block.api.classify;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

@FunctionalInterface
public interface BlockCreator {
    Block create(BlockBehaviour.Properties properties, FactoryContext context);
}
