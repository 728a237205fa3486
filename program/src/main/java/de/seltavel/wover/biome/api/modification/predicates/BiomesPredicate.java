package de.seltavel.wover.biome.api.modification.predicates;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;

/**
 * Selects the listed biomes ({"type": "wover:biomes", "biomes": ...}): an id, a list of ids or a
 * biome tag ("#namespace:path").
 */
public record BiomesPredicate(HolderSet<Biome> biomes) implements BiomePredicate {
    public static final MapCodec<BiomesPredicate> CODEC =
            Biome.LIST_CODEC.fieldOf("biomes").xmap(BiomesPredicate::new, BiomesPredicate::biomes);

    @Override
    public MapCodec<BiomesPredicate> codec() {
        return CODEC;
    }

    @Override
    public boolean test(Context context) {
        return biomes.contains(context.biome());
    }
}
