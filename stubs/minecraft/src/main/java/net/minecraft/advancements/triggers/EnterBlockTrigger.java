// Stand-in for Minecraft (not served from Maven Central): the advancement trigger for entering a block, its block check.
package net.minecraft.advancements.triggers;

import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class EnterBlockTrigger {
    private EnterBlockTrigger() {
    }

    public record TriggerInstance(Optional<HolderSet<Block>> block) {
        public boolean matches(BlockState state) {
            return block.isEmpty() || state.is(block.get());
        }
    }
}
