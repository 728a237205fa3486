/*
 * Makes a block that occludes no neighbouring faces and lets sky light pass straight down in every
 * state.
 */
package de.seltavel.wover.block.api.terrain;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** An amethyst-like block that lets light and sky light through. */
public class TranslucentAmethystBlock extends Block {
    public TranslucentAmethystBlock(BlockBehaviour.Properties properties) {
        // noOcclusion is added to the passed properties here, so callers need not set it.
        super(properties.noOcclusion());
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }
}
