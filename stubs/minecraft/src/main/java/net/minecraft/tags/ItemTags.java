// Stand-in for Minecraft (not served from Maven Central): the vanilla item tags the code names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> BEE_FOOD = create("bee_food");
    public static final TagKey<Item> BOATS = create("boats");
    public static final TagKey<Item> CHEST_BOATS = create("chest_boats");
    public static final TagKey<Item> CREEPER_IGNITERS = create("creeper_igniters");
    public static final TagKey<Item> DURABILITY_ENCHANTABLE = create("durability_enchantable");
    public static final TagKey<Item> EQUIPPABLE_ENCHANTABLE = create("equippable_enchantable");
    public static final TagKey<Item> FENCE_GATES = create("fence_gates");
    public static final TagKey<Item> LEAVES = create("leaves");
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> MUSHROOMS = create("mushrooms");
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> HOES = create("hoes");
    public static final TagKey<Item> STONE_TOOL_MATERIALS = create("stone_tool_materials");
    public static final TagKey<Item> IRON_TOOL_MATERIALS = create("iron_tool_materials");
    public static final TagKey<Item> GOLD_TOOL_MATERIALS = create("gold_tool_materials");
    public static final TagKey<Item> DIAMOND_TOOL_MATERIALS = create("diamond_tool_materials");
    public static final TagKey<Item> NETHERITE_TOOL_MATERIALS = create("netherite_tool_materials");
    public static final TagKey<Item> SAPLINGS = create("saplings");
    public static final TagKey<Item> STONE_BRICKS = create("stone_bricks");
    public static final TagKey<Item> SULFUR_CUBE_ARCHETYPE_BOUNCY = create("sulfur_cube_archetype_bouncy");
    public static final TagKey<Item> SULFUR_CUBE_ARCHETYPE_EXPLOSIVE = create("sulfur_cube_archetype_explosive");
    public static final TagKey<Item> SULFUR_CUBE_ARCHETYPE_FAST_FLAT = create("sulfur_cube_archetype_fast_flat");
    public static final TagKey<Item> SULFUR_CUBE_ARCHETYPE_FAST_SLIDING = create("sulfur_cube_archetype_fast_sliding");
    public static final TagKey<Item> SULFUR_CUBE_ARCHETYPE_HIGH_RESISTANCE = create("sulfur_cube_archetype_high_resistance");
    public static final TagKey<Item> SULFUR_CUBE_ARCHETYPE_HOT = create("sulfur_cube_archetype_hot");
    public static final TagKey<Item> SULFUR_CUBE_ARCHETYPE_LIGHT = create("sulfur_cube_archetype_light");
    public static final TagKey<Item> SULFUR_CUBE_ARCHETYPE_REGULAR = create("sulfur_cube_archetype_regular");
    public static final TagKey<Item> SULFUR_CUBE_ARCHETYPE_SLOW_BOUNCY = create("sulfur_cube_archetype_slow_bouncy");
    public static final TagKey<Item> SULFUR_CUBE_ARCHETYPE_SLOW_FLAT = create("sulfur_cube_archetype_slow_flat");
    public static final TagKey<Item> SULFUR_CUBE_ARCHETYPE_SLOW_SLIDING = create("sulfur_cube_archetype_slow_sliding");
    public static final TagKey<Item> SULFUR_CUBE_ARCHETYPE_STICKY = create("sulfur_cube_archetype_sticky");
    public static final TagKey<Item> WALLS = create("walls");
    public static final TagKey<Item> WOODEN_BUTTONS = create("wooden_buttons");
    public static final TagKey<Item> WOODEN_DOORS = create("wooden_doors");
    public static final TagKey<Item> WOODEN_FENCES = create("wooden_fences");
    public static final TagKey<Item> WOODEN_PRESSURE_PLATES = create("wooden_pressure_plates");
    public static final TagKey<Item> WOODEN_SHELVES = create("wooden_shelves");
    public static final TagKey<Item> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<Item> WOODEN_STAIRS = create("wooden_stairs");
    public static final TagKey<Item> WOODEN_TRAPDOORS = create("wooden_trapdoors");

    private ItemTags() {
    }

    private static TagKey<Item> create(String path) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
    }
}
