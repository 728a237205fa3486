package de.seltavel.wover.block.mixin;

import de.seltavel.wover.block.impl.trait.BlockEntityTypeAccessor;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

/** Opens the valid-block set of every block entity type, so that classified blocks can join it. */
@Mixin(BlockEntityType.class)
public abstract class BlockEntityTypeMixin implements BlockEntityTypeAccessor {
    @Shadow
    @Mutable
    private Set<Block> validBlocks;

    @Override
    public Set<Block> wover_getValidSet() {
        return validBlocks;
    }

    @Override
    public void wover_setValidSet(Set<Block> blocks) {
        this.validBlocks = blocks;
    }
}
