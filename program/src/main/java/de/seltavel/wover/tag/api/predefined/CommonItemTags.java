/*
 * Declares item tag keys in the shared c namespace, many with the same paths as CommonBlockTags
 * but keyed to the item registry.
 */
package de.seltavel.wover.tag.api.predefined;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** Item tags shared between mods, in the common {@code c} namespace. */
public final class CommonItemTags {
    public static final TagKey<Item> BARREL = tag("barrels");
    public static final TagKey<Item> WOODEN_BARREL = tag("barrels/wooden");
    public static final TagKey<Item> CHEST = tag("chests");
    public static final TagKey<Item> WOODEN_CHEST = tag("chests/wooden");
    /**
     * This key's path is compostables, which has no counterpart among the block tags.
     */
    public static final TagKey<Item> COMPOSTABLE = tag("compostables");
    public static final TagKey<Item> LEAVES = tag("leaves");
    public static final TagKey<Item> MUSIC_DISCS = tag("music_discs");
    public static final TagKey<Item> SAPLINGS = tag("saplings");
    public static final TagKey<Item> SEEDS = tag("seeds");
    public static final TagKey<Item> WORKBENCHES = tag("workbenches");

    private CommonItemTags() {
    }

    private static TagKey<Item> tag(String path) {
        // Only the registry differs from CommonBlockTags.tag, so c:chests here and c:chests there
        // are distinct keys.
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", path));
    }
}
