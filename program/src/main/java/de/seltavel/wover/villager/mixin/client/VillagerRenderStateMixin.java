/*
 * Adds a variant field, starting at 0, to the game's villager render state and exposes it through
 * VillagerVariantState, so the renderer can write it and the clothing layers can read it.
 */
package de.seltavel.wover.villager.mixin.client;

import de.seltavel.wover.villager.impl.client.VillagerVariantState;

import net.minecraft.client.renderer.entity.state.VillagerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(VillagerRenderState.class)
public class VillagerRenderStateMixin implements VillagerVariantState {
    @Unique
    private int wover_variant;

    @Override
    public int wover$variant() {
        return wover_variant;
    }

    @Override
    public void wover$setVariant(int variant) {
        wover_variant = variant;
    }
}
