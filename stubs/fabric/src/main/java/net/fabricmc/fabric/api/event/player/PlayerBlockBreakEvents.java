// Stand-in for the Fabric API (not served from Maven Central): a player breaks a block, fired by the stand-in's players through
// net.minecraft.standin.Hooks; any BEFORE listener that answers false cancels the break.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.standin.Hooks;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    /**
     * As in Fabric, the first listener to answer false stops the rest and cancels the break; this
     * stub has no CANCELED event, which Fabric fires in that case.
     */
    public static final Event<Before> BEFORE = new Event<>(all -> (level, player, pos, state, blockEntity) -> {
        for (Before listener : all) if (!listener.beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
        return true;
    });
    public static final Event<After> AFTER = new Event<>(all -> (level, player, pos, state, blockEntity) ->
            all.forEach(l -> l.afterBlockBreak(level, player, pos, state, blockEntity)));

    static {
        Hooks.BLOCK_BREAK_BEFORE.add((level, player, pos, state, blockEntity) -> BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity));
        Hooks.BLOCK_BREAK_AFTER.add((level, player, pos, state, blockEntity) -> AFTER.invoker().afterBlockBreak(level, player, pos, state, blockEntity));
    }

    private PlayerBlockBreakEvents() {
    }

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
