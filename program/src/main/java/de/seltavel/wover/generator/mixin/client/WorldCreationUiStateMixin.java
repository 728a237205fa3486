/*
 * Hooks the return of WorldCreationUiState.getPresetEditor so the create-world screen offers an
 * editor for the wover world preset, opening WoverWorldPresetEditor over the screen that asks for
 * it.
 */
package de.seltavel.wover.generator.mixin.client;

import de.seltavel.wover.generator.api.preset.WorldPresets;
import de.seltavel.wover.generator.impl.client.WoverWorldPresetEditor;

import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The wover world preset is customised on the settings pages of its biome sources.
 */
@Mixin(WorldCreationUiState.class)
public abstract class WorldCreationUiStateMixin {
    /**
     * Gives access to the target's own getWorldType to learn which preset is selected.
     */
    @Shadow
    public abstract WorldCreationUiState.WorldTypeEntry getWorldType();

    @Inject(method = "getPresetEditor", at = @At("RETURN"), cancellable = true)
    private void wover_presetEditor(CallbackInfoReturnable<PresetEditor> cir) {
        Holder<WorldPreset> preset = getWorldType().preset();
        // Only fills a gap: an editor already returned by the game or by another hook is kept, and
        // other presets are left alone.
        if (cir.getReturnValue() == null && preset != null && preset.is(WorldPresets.WOVER_WORLD)) {
            cir.setReturnValue((parent, context) -> new WoverWorldPresetEditor(parent));
        }
    }
}
