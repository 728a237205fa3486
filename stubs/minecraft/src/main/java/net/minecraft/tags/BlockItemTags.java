// Stand-in for Minecraft (not served from Maven Central): tags that exist for blocks and for their items under one name.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BlockItemTags {
    public static final BlockItemTag FLOWERS = create("flowers");
    public static final BlockItemTag SMALL_FLOWERS = create("small_flowers");

    private BlockItemTags() {
    }

    private static BlockItemTag create(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return new BlockItemTag(TagKey.create(Registries.BLOCK, id), TagKey.create(Registries.ITEM, id));
    }

    public record BlockItemTag(TagKey<Block> block, TagKey<Item> item) {
    }
}
