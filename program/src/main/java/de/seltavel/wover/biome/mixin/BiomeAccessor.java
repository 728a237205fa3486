package de.seltavel.wover.biome.mixin;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Replaces a loaded biome's generation settings, so the biome modifications can add their features.
 */
@Mixin(Biome.class)
public interface BiomeAccessor {
    @Mutable
    @Accessor("generationSettings")
    void wover_setGenerationSettings(BiomeGenerationSettings settings);
}
