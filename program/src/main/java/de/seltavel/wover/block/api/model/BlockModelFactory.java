/*
 * A client-only callback that gets a block's registry key, the block itself and a
 * WoverBlockModelGenerators, and writes that block's models to it.
 */
package de.seltavel.wover.block.api.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/**
 * Generates a block's models through a {@link WoverBlockModelGenerators}.
 */
@Environment(EnvType.CLIENT)
@FunctionalInterface
public interface BlockModelFactory {
    void provideBlockModels(ResourceKey<Block> blockKey, Block block, WoverBlockModelGenerators output);
}
