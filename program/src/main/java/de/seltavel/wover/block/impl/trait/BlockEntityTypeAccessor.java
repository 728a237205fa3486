package de.seltavel.wover.block.impl.trait;

import java.util.Set;

import net.minecraft.world.level.block.Block;

/** The set of blocks a block entity type is valid for, opened on every block entity type. */
public interface BlockEntityTypeAccessor {
    Set<Block> wover_getValidSet();

    void wover_setValidSet(Set<Block> blocks);
}
