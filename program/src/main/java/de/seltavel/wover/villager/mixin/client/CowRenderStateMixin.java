/*
 * Adds three flower model states to every cow render state and exposes them through
 * CowFlowerState, so the layer and the renderer's extraction reach them by casting the state. Each
 * field is final and created once per render-state object; extraction clears and refills them in
 * place.
 */
package de.seltavel.wover.villager.mixin.client;

import de.seltavel.wover.villager.impl.client.CowFlowerState;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.entity.state.CowRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(CowRenderState.class)
public class CowRenderStateMixin implements CowFlowerState {
    @Unique
    private final BlockModelRenderState wover_backFirst = new BlockModelRenderState();
    @Unique
    private final BlockModelRenderState wover_backSecond = new BlockModelRenderState();
    @Unique
    private final BlockModelRenderState wover_head = new BlockModelRenderState();

    @Override
    public BlockModelRenderState wover$backFirst() {
        return this.wover_backFirst;
    }

    @Override
    public BlockModelRenderState wover$backSecond() {
        return this.wover_backSecond;
    }

    @Override
    public BlockModelRenderState wover$head() {
        return this.wover_head;
    }
}
