// Stand-in for Minecraft (not served from Maven Central): the vanilla biome tags the code names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    public static final TagKey<Biome> WATER_ON_MAP_OUTLINES = create("water_on_map_outlines");
    public static final TagKey<Biome> IS_MOUNTAIN = create("is_mountain");
    public static final TagKey<Biome> IS_HILL = create("is_hill");
    public static final TagKey<Biome> IS_FOREST = create("is_forest");
    public static final TagKey<Biome> IS_TAIGA = create("is_taiga");
    public static final TagKey<Biome> IS_JUNGLE = create("is_jungle");

    private BiomeTags() {
    }

    private static TagKey<Biome> create(String name) {
        // Each call yields a new TagKey record, unlike Minecraft, which interns equal tag keys.
        return TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }
}
