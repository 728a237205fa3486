// Stand-in for Minecraft (not served from Maven Central): the vanilla items the code names, registered under their ids.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item BARRIER = registerBlock(Blocks.BARRIER, b -> p -> new BlockItem(b, p), new Item.Properties().rarity(Rarity.EPIC));
    public static final Item JIGSAW = registerBlock(Blocks.JIGSAW, b -> p -> new GameMasterBlockItem(b, p), new Item.Properties().rarity(Rarity.EPIC));
    public static final Item CAULDRON = registerBlock(Blocks.CAULDRON, b -> p -> new BlockItem(b, p), new Item.Properties());
    /**
     * A plain BlockItem in this stub; Minecraft's red bed is a BedItem, which places both halves
     * of the bed.
     */
    public static final Item RED_BED = registerBlock(Blocks.RED_BED, b -> p -> new BlockItem(b, p), new Item.Properties().stacksTo(1));
    public static final Item MAGMA_BLOCK = registerBlock(Blocks.MAGMA_BLOCK, b -> p -> new BlockItem(b, p), new Item.Properties());
    public static final Item BUCKET = register("bucket", p -> new BucketItem(Fluids.EMPTY, p), new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = register("water_bucket", p -> new BucketItem(Fluids.WATER, p), new Item.Properties().craftRemainder(BUCKET).stacksTo(1));
    public static final Item LAVA_BUCKET = register("lava_bucket", p -> new BucketItem(Fluids.LAVA, p), new Item.Properties().craftRemainder(BUCKET).stacksTo(1));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", Item::new, new Item.Properties());
    public static final Item BOOK = register("book", Item::new, new Item.Properties());
    public static final Item STICK = register("stick", Item::new, new Item.Properties());
    /**
     * Vine, iron_chain and flower_pot are plain items here, with no entry in Item.BY_BLOCK; in
     * Minecraft each is the block item of its block.
     */
    public static final Item VINE = register("vine", Item::new, new Item.Properties());
    public static final Item IRON_CHAIN = register("iron_chain", Item::new, new Item.Properties());
    /**
     * A plain Item that stacks to one, with no durability or tool component; Minecraft's shears
     * are a ShearsItem with 238 durability.
     */
    public static final Item SHEARS = register("shears", Item::new, new Item.Properties().stacksTo(1));
    public static final Item FLOWER_POT = register("flower_pot", Item::new, new Item.Properties());
    public static final Item BONE_MEAL = register("bone_meal", BoneMealItem::new, new Item.Properties());
    public static final Item WRITABLE_BOOK = register("writable_book", Item::new, new Item.Properties().stacksTo(1));
    public static final Item FILLED_MAP = register("filled_map", Item::new, new Item.Properties());
    public static final Item FIRE_CHARGE = register("fire_charge", Item::new, new Item.Properties());
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", FlintAndSteelItem::new, new Item.Properties().durability(64));
    /**
     * A plain Item with durability only; Minecraft's iron axe is an AxeItem that also carries the
     * tool and weapon settings of the iron tool material.
     */
    public static final Item IRON_AXE = register("iron_axe", Item::new, new Item.Properties().durability(250)
            .component(net.minecraft.core.component.DataComponents.BLOCK_TRANSFORMER, net.minecraft.world.item.component.BlockTransformers.axe()));
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane", Item::new, new Item.Properties());

    private Items() {
    }

    public static Item register(String id, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(id));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    /** Registers the block's item under the block's id, and maps the block to it. */
    public static Item registerBlock(Block block, Function<Block, Function<Item.Properties, Item>> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, BuiltInRegistries.BLOCK.getKey(block));
        Item item = Registry.register(BuiltInRegistries.ITEM, key, factory.apply(block).apply(properties.setId(key).useBlockDescriptionPrefix()));
        if (item instanceof BlockItem blockItem) blockItem.registerBlocks(Item.BY_BLOCK, item);
        return item;
    }
}
