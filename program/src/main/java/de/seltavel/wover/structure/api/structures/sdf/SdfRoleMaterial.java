package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.structure.api.sdf.PlacementMode;
import de.seltavel.wover.structure.api.sdf.SdfMaterial;
import de.seltavel.wover.structure.api.sdf.SdfMaterialRegistry;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.Fluid;

/**
 * One of a {@code wover:sdf} structure's materials: a registered {@link SdfMaterial}, with the given
 * parts overridden. It may also be written as the bare material id, which overrides nothing.
 *
 * @param material the registered {@link SdfMaterial}
 * @param mode     overrides the material's {@link PlacementMode}
 * @param iso      overrides the material's iso value
 * @param fluid    overrides the material's fluid
 */
public record SdfRoleMaterial(
        ResourceKey<SdfMaterial> material,
        Optional<PlacementMode> mode,
        Optional<Double> iso,
        Optional<Fluid> fluid
) {
    /**
     * Both forms read the id through this one codec, so the "material" field and a bare id resolve
     * against the same registry.
     */
    private static final Codec<ResourceKey<SdfMaterial>> KEY =
            ResourceKey.codec(SdfMaterialRegistry.SDF_MATERIAL_REGISTRY);

    /**
     * Decoding tries the object form first and falls back to a bare id. Encoding always uses the
     * object form, so a role read as a bare id is written back as {"material": ...}.
     */
    public static final Codec<SdfRoleMaterial> CODEC = Codec.withAlternative(
            RecordCodecBuilder.create(instance -> instance.group(
                    KEY.fieldOf("material").forGetter(SdfRoleMaterial::material),
                    PlacementMode.CODEC.optionalFieldOf("mode").forGetter(SdfRoleMaterial::mode),
                    Codec.doubleRange(-8, 8).optionalFieldOf("iso").forGetter(SdfRoleMaterial::iso),
                    BuiltInRegistries.FLUID.byNameCodec().optionalFieldOf("fluid").forGetter(SdfRoleMaterial::fluid)
            ).apply(instance, SdfRoleMaterial::new)),
            // a bare id: the material exactly as registered
            KEY,
            material -> new SdfRoleMaterial(material, Optional.empty(), Optional.empty(), Optional.empty())
    );

    /**
     * The given material with this role's overrides applied.
     */
    public SdfMaterial apply(SdfMaterial base) {
        return base.with(mode, iso, fluid);
    }
}
