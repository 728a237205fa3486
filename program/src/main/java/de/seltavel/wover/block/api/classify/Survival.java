package de.seltavel.wover.block.api.classify;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Public access to the survival trait of a block.
 *
 * <p>It asks {@link SurvivesOnTrait} for the block's answer; a block without the trait, or with a
 * predicate that cannot be answered from the state alone, does not survive.
 */
public final class Survival {
    private Survival() {
    }

    /**
     * An unknown answer counts as false, the same as a block without the trait.
     */
    public static boolean survivesOn(Block block, BlockState ground) {
        return SurvivesOnTrait.survivesOn(block, ground).orElse(false);
    }
}
