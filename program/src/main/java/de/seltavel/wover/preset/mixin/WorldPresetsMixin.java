/*
 * Intercepts the game's construction of the normal world's dimensions. When a mod has suggested a
 * preset through WorldPresetManager and the world preset registry holds that key, the method
 * returns that preset's dimensions instead. In every other case the game's own code runs
 * unchanged.
 */
package de.seltavel.wover.preset.mixin;

import de.seltavel.wover.preset.api.WorldPresetManager;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A new world takes the preset that a mod suggested ({@link WorldPresetManager#getDefault()}) in
 * place of the normal world, when the data packs hold it.
 */
@Mixin(WorldPresets.class)
public abstract class WorldPresetsMixin {
    @Inject(method = "createNormalWorldDimensions", at = @At("HEAD"), cancellable = true)
    private static void wover_suggestedPreset(HolderLookup.Provider registries, CallbackInfoReturnable<WorldDimensions> info) {
        ResourceKey<WorldPreset> preset = WorldPresetManager.getDefault();
        // With no suggestion, no return value is set and the normal world is built.
        if (preset == null) return;
        // lookupOrThrow fails only when the provider has no world preset registry. A suggested key
        // missing from the registry gives an empty result, and the normal world is built.
        registries.lookupOrThrow(Registries.WORLD_PRESET).get(preset)
                .ifPresent(holder -> info.setReturnValue(holder.value().createWorldDimensions()));
    }
}
