/*
 * Declares block tag keys in the shared c namespace, each built by tag from a path. A path with a
 * slash such as barrels/wooden names a narrower tag beside its parent. The keys only name tags;
 * which blocks belong comes from tag data.
 */
package de.seltavel.wover.tag.api.predefined;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Block tags shared between mods, in the common {@code c} namespace. */
public final class CommonBlockTags {
    public static final TagKey<Block> BARREL = tag("barrels");
    public static final TagKey<Block> WOODEN_BARREL = tag("barrels/wooden");
    public static final TagKey<Block> BOOKSHELVES = tag("bookshelves");
    public static final TagKey<Block> BUDDING_BLOCKS = tag("budding_blocks");
    public static final TagKey<Block> CHEST = tag("chests");
    public static final TagKey<Block> WOODEN_CHEST = tag("chests/wooden");
    public static final TagKey<Block> COMPOSTER = tag("composters");
    public static final TagKey<Block> WOODEN_COMPOSTER = tag("composters/wooden");
    public static final TagKey<Block> ENCHANTING_MAGIC_SOURCE = tag("enchanting_magic_sources");
    public static final TagKey<Block> END_STONES = tag("end_stones");
    public static final TagKey<Block> IMMOBILE = tag("immobile");
    /**
     * The field name differs from its path: this key is c:obsidians.
     */
    public static final TagKey<Block> IS_OBSIDIAN = tag("obsidians");
    public static final TagKey<Block> LEAVES = tag("leaves");
    public static final TagKey<Block> MERGING_SPELEOTHEMS = tag("merging_speleothems");
    public static final TagKey<Block> ORES = tag("ores");
    /**
     * Singular field names here and below (PLANT, SOIL, WATER_PLANT) still point at plural paths
     * such as plants.
     */
    public static final TagKey<Block> PLANT = tag("plants");
    public static final TagKey<Block> PLANT_LIKE = tag("plant_like");
    public static final TagKey<Block> SAPLINGS = tag("saplings");
    public static final TagKey<Block> SEEDS = tag("seeds");
    public static final TagKey<Block> SOIL = tag("soils");
    public static final TagKey<Block> VINES = tag("vines");
    public static final TagKey<Block> WATER_PLANT = tag("water_plants");
    public static final TagKey<Block> WORKBENCHES = tag("workbenches");

    private CommonBlockTags() {
    }

    private static TagKey<Block> tag(String path) {
        // Creating the same path twice gives equal keys, and a block tag never equals an item tag
        // of the same path, because the registry is part of the key.
        return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", path));
    }
}
