package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import org.jetbrains.annotations.NotNull;

/// How the banks of the structure's streams are graded into the terrain
/// `of`: `mode` picks the pipeline as in [SdfGround] (`blocks` default,
/// `density`, or `both`), `density_strength` weighs the density term.
/// The bank shape itself is each stream's own `banks` profile.
public record SdfBanks(@NotNull SdfGround.Mode mode, double densityStrength, @NotNull String of) {
    public static final Codec<SdfBanks> CODEC = RecordCodecBuilder.create(i -> i.group(
            SdfGround.Mode.CODEC.optionalFieldOf("mode", SdfGround.Mode.BLOCKS).forGetter(SdfBanks::mode),
            Codec.doubleRange(0.1, 100).optionalFieldOf("density_strength", 1.0).forGetter(SdfBanks::densityStrength),
            SdfTerrains.REFERENCE.optionalFieldOf("of", "terrain").forGetter(SdfBanks::of)
    ).apply(i, SdfBanks::new));
}
