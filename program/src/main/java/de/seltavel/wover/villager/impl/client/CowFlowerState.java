package de.seltavel.wover.villager.impl.client;

import net.minecraft.client.renderer.block.BlockModelRenderState;

import org.jetbrains.annotations.ApiStatus;

/**
 * The decorated cow's flowers. {@code CowRenderStateMixin} implements it and {@link CowFlowerLayer} draws them.
 */
@ApiStatus.Internal
public interface CowFlowerState {
    BlockModelRenderState wover$backFirst();

    BlockModelRenderState wover$backSecond();

    BlockModelRenderState wover$head();

    /**
     * CowRendererMixin calls this before each extract so that a reused state never keeps the
     * previous cow's flowers.
     */
    default void wover$clearFlowers() {
        wover$backFirst().clear();
        wover$backSecond().clear();
        wover$head().clear();
    }
}
