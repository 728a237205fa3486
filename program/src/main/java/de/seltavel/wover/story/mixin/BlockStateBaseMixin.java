/*
 * Watches every block state struck by an explosion on the server and forwards the state, position
 * and explosion to HomeLogic.onBedExploded. This hook does not check the block type, so any block
 * reaches that method.
 */
package de.seltavel.wover.story.mixin;

import de.seltavel.wover.story.impl.HomeLogic;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports blocks hit by an explosion to {@link HomeLogic#onBedExploded},
 * skipping explosions whose block interaction is
 * {@link Explosion.BlockInteraction#TRIGGER_BLOCK} or
 * {@link Explosion.BlockInteraction#KEEP}.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateBaseMixin {
    @Inject(method = "onExplosionHit", at = @At("HEAD"))
    private void wover_story_bedExploded(
            ServerLevel level,
            BlockPos pos,
            Explosion explosion,
            BiConsumer<ItemStack, BlockPos> onHit,
            CallbackInfo ci
    ) {
        // Mixin merges this class into BlockStateBase at runtime, so the double cast through
        // Object turns the mixin's this into the real block state.
        BlockState state = (BlockState) (Object) this;
        Explosion.BlockInteraction interaction = explosion.getBlockInteraction();
        // Explosions that only trigger blocks or keep them intact are not reported; every other
        // interaction continues to the hook.
        if (interaction == Explosion.BlockInteraction.TRIGGER_BLOCK
                || interaction == Explosion.BlockInteraction.KEEP) {
            return;
        }
        HomeLogic.onBedExploded(level, pos, state, explosion);
    }
}
