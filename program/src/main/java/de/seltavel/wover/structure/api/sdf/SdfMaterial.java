package de.seltavel.wover.structure.api.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * One role's full recipe: how it writes into the terrain, and what it wears. Materials are
 * registry values.
 * <p>
 * Keys: {@code mode} (default replace), {@code iso} (isovalue, -8..8, default 0),
 * {@code fluid}, {@code rules} (first match wins; required unless the material carves),
 * {@code palette}, {@code decorate} (coats applied afterwards, see {@link SdfDecoration}),
 * {@code seal} (only for carving materials, see {@link SdfSeal}).
 */
public record SdfMaterial(
        PlacementMode mode,
        double iso,
        Optional<Fluid> fluid,
        List<SdfRule> rules,
        Optional<SdfPalette> palette,
        List<SdfDecoration> decorate,
        Optional<SdfSeal> seal
) {

    /** Constructor without decorations and seal. */
    public SdfMaterial(
            PlacementMode mode,
            double iso,
            Optional<Fluid> fluid,
            List<SdfRule> rules,
            Optional<SdfPalette> palette
    ) {
        // Same as the codec defaults: no decorations and no seal.
        this(mode, iso, fluid, rules, palette, List.of(), Optional.empty());
    }

    public static final Codec<SdfMaterial> CODEC = RecordCodecBuilder.<SdfMaterial>create(i -> i.group(
            PlacementMode.CODEC.optionalFieldOf("mode", PlacementMode.REPLACE).forGetter(SdfMaterial::mode),
            Codec.doubleRange(-8, 8).optionalFieldOf("iso", 0.0).forGetter(SdfMaterial::iso),
            BuiltInRegistries.FLUID.byNameCodec().optionalFieldOf("fluid").forGetter(SdfMaterial::fluid),
            SdfRule.CODEC.listOf().optionalFieldOf("rules", List.of()).forGetter(SdfMaterial::rules),
            SdfPalette.CODEC.optionalFieldOf("palette").forGetter(SdfMaterial::palette),
            SdfDecoration.CODEC.listOf().optionalFieldOf("decorate", List.of()).forGetter(SdfMaterial::decorate),
            SdfSeal.CODEC.optionalFieldOf("seal").forGetter(SdfMaterial::seal)
    ).apply(i, SdfMaterial::new)).validate(m -> {
        // Only a carving material may leave "rules" empty. The codec default is an empty list, so
        // this check is what makes rules required.
        if (m.mode != PlacementMode.CARVE && m.rules.isEmpty()) {
            return DataResult.error(() -> "A material needs rules unless it carves");
        }
        // A seal on a non-carving material is rejected rather than ignored.
        if (m.seal.isPresent() && m.mode != PlacementMode.CARVE) {
            return DataResult.error(() -> "seal belongs in the material of a role that carves a fluid");
        }
        // A trial resolve with seed 0 turns resolve-time IllegalArgumentExceptions into decode
        // errors when the datapack loads. Examples are height_bands without bands or an unknown
        // field. Other exception types are not caught here.
        try {
            m.resolve(0L);
        } catch (IllegalArgumentException e) {
            return DataResult.error(e::getMessage);
        }
        return DataResult.success(m);
    });

    public ResolvedMaterial resolve(long seed) {return new ResolvedMaterial(this, seed);}
    /**
     * A variant with the given overrides applied; anything left out keeps this material's value.
     */
    public SdfMaterial with(Optional<PlacementMode> newMode, Optional<Double> newIso, Optional<Fluid> newFluid) {
        // An empty newFluid keeps the current fluid, so this method cannot clear a fluid back to
        // none. Rules, palette, decorations and seal are passed on as the same instances.
        return new SdfMaterial(
                newMode.orElse(mode), newIso.orElse(iso),
                newFluid.isPresent() ? newFluid : fluid,
                rules, palette, decorate, seal
        );
    }

    /**
     * What a carved cell becomes: the block of the material's fluid, or air when it has none.
     */
    public BlockState carveState() {
        // With no fluid, Fluids.EMPTY yields air as its legacy block.
        var f = fluid.orElse(Fluids.EMPTY);
        return f.defaultFluidState().createLegacyBlock();
    }

}
