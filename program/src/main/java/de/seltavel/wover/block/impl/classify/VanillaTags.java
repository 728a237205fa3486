/*
 * Holds tag keys for a fixed list of item tags and one block tag, each built from a path in the
 * default namespace.
 */
package de.seltavel.wover.block.impl.classify;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.ApiStatus;

/**
 * Handles to vanilla tags.
 */
@ApiStatus.Internal
public final class VanillaTags {
    private VanillaTags() {
    }

    /**
     * Pairs the registry with a default-namespace id, so "doors" becomes the item tag with path
     * doors in that namespace.
     */
    private static TagKey<Item> item(String path) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
    }

    private static TagKey<Block> block(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
    }

    /**
     * The helpers are static methods, so their place above these fields has no effect on the order
     * in which the fields initialise.
     */
    public static final TagKey<Item> ITEM_DOORS = item("doors");
    public static final TagKey<Item> ITEM_BUTTONS = item("buttons");
    public static final TagKey<Item> ITEM_STONE_BUTTONS = item("stone_buttons");
    public static final TagKey<Item> ITEM_FENCES = item("fences");
    public static final TagKey<Item> ITEM_STAIRS = item("stairs");
    public static final TagKey<Item> ITEM_SLABS = item("slabs");
    public static final TagKey<Item> ITEM_TRAPDOORS = item("trapdoors");

    public static final TagKey<Block> BLOCK_LOGS_THAT_BURN = block("logs_that_burn");
}
