package de.seltavel.wover.loot.api;

import java.util.List;

import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.advancements.predicates.StatePropertiesPredicate;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.AlternativesEntry;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.ApplyBonusCount;
import net.minecraft.world.level.storage.loot.functions.ApplyExplosionDecay;
import net.minecraft.world.level.storage.loot.functions.CopyComponentsFunction;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.predicates.BonusLevelTableCondition;
import net.minecraft.world.level.storage.loot.predicates.ExplosionCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.MatchBlock;
import net.minecraft.world.level.storage.loot.predicates.MatchTool;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;

/**
 * Builds the loot tables of blocks against the registries data generation runs on: the common block drops (itself,
 * with silk touch, with shears, slabs, doors, leaves, crops, ores).
 */
public class LootLookupProvider {
    /** The chances of leaves to drop their sapling, by fortune level. */
    public static final float[] VANILLA_LEAVES_SAPLING_CHANCES = {0.05F, 0.0625F, 0.083333336F, 0.1F};
    /** The chances of leaves to drop a stick, by fortune level. */
    private static final float[] STICK_CHANCES = {0.02F, 0.022222223F, 0.025F, 0.033333335F, 0.1F};

    public final HolderLookup.Provider provider;

    public LootLookupProvider(HolderLookup.Provider provider) {
        this.provider = provider;
    }

    public HolderLookup.RegistryLookup<Block> blockLookup() {
        return provider.lookupOrThrow(Registries.BLOCK);
    }

    public HolderLookup.RegistryLookup<Item> itemLookup() {
        return provider.lookupOrThrow(Registries.ITEM);
    }

    private static LootPool.Builder one() {
        return LootPool.lootPool().setRolls(ContextIntProviders.exactly(1));
    }

    private LootItemCondition.Builder silkTouch() {
        return MatchTool.toolMatches(ItemPredicate.Builder.item().withEnchantment("minecraft:silk_touch"));
    }

    private LootItemCondition.Builder shears() {
        return MatchTool.toolMatches(ItemPredicate.Builder.item().of(itemLookup(), Items.SHEARS));
    }

    /** Shears or silk touch. */
    public LootItemCondition.Builder shearsOrSilkTouchCondition() {
        return shears().or(silkTouch());
    }

    /** One of the item, if it survives the explosion. */
    public LootTable.Builder drop(ItemLike item) {
        return LootTable.lootTable().withPool(one().when(ExplosionCondition.survivesExplosion()).add(LootItem.lootTableItem(item)));
    }

    /** The block itself, whatever explodes. */
    public LootTable.Builder dropSelfNoExplosion(Block block) {
        return LootTable.lootTable().withPool(one().add(LootItem.lootTableItem(block)));
    }

    /** One slab, two for a double slab. */
    public LootTable.Builder dropSlab(Block block) {
        return LootTable.lootTable().withPool(one().add(LootItem.lootTableItem(block)
                .apply(SetItemCountFunction.setCount(ContextIntProviders.exactly(2))
                        .when(MatchBlock.blockMatches(blockLookup(), block,
                                StatePropertiesPredicate.Builder.properties().hasProperty(SlabBlock.TYPE, SlabType.DOUBLE))))
                .apply(ApplyExplosionDecay.explosionDecay())));
    }

    /** The block, carrying the name its block entity was given. */
    public LootTable.Builder dropNamedBlockEntity(Block block) {
        return LootTable.lootTable().withPool(one().when(ExplosionCondition.survivesExplosion()).add(LootItem.lootTableItem(block)
                .apply(CopyComponentsFunction.copyComponentsFromBlockEntity(List.of(Identifier.withDefaultNamespace("custom_name"))))));
    }

    /** The block, carrying the listed components of its block entity. */
    public LootTable.Builder dropSelfCopying(Block block, List<Identifier> components) {
        return LootTable.lootTable().withPool(one().when(ExplosionCondition.survivesExplosion()).add(LootItem.lootTableItem(block)
                .apply(CopyComponentsFunction.copyComponentsFromBlockEntity(components))));
    }

    /** The block, only when mined with silk touch. */
    public LootTable.Builder dropWithSilkTouch(Block block) {
        return LootTable.lootTable().withPool(one().when(silkTouch()).add(LootItem.lootTableItem(block)));
    }

    /** The block with silk touch, else {@code count} of {@code otherwise}. */
    public LootTable.Builder dropWithSilkTouch(Block block, ItemLike otherwise, ContextIntProvider count) {
        return LootTable.lootTable().withPool(one().add(AlternativesEntry.alternatives(
                LootItem.lootTableItem(block).when(silkTouch()),
                LootItem.lootTableItem(otherwise)
                        .apply(SetItemCountFunction.setCount(count))
                        .apply(ApplyExplosionDecay.explosionDecay()))));
    }

    /** The block, only when mined with shears or silk touch. */
    public LootTable.Builder dropWithSilkTouchOrShears(Block block) {
        return LootTable.lootTable().withPool(one().when(shearsOrSilkTouchCondition()).add(LootItem.lootTableItem(block)));
    }

    /** The block, only when mined with silk touch, a hoe or shears. */
    public LootTable.Builder dropWithSilkTouchOrHoeOrShears(Block block) {
        return LootTable.lootTable().withPool(one().when(shearsOrSilkTouchCondition()
                .or(MatchTool.toolMatches(ItemPredicate.Builder.item().of(itemLookup(), ItemTags.HOES))))
                .add(LootItem.lootTableItem(block)));
    }

    /** The lower half of a door drops the door. */
    public LootTable.Builder dropDoor(Block block) {
        return LootTable.lootTable().withPool(one().when(ExplosionCondition.survivesExplosion()).add(LootItem.lootTableItem(block)
                .when(MatchBlock.blockMatches(blockLookup(), block,
                        StatePropertiesPredicate.Builder.properties().hasProperty(DoorBlock.HALF, DoubleBlockHalf.LOWER)))));
    }

    /** The composter, and bone meal when it is full. */
    public LootTable.Builder dropComposter(Block block) {
        return LootTable.lootTable()
                .withPool(one().when(ExplosionCondition.survivesExplosion()).add(LootItem.lootTableItem(block)))
                .withPool(one().add(LootItem.lootTableItem(Items.BONE_MEAL))
                        .when(MatchBlock.blockMatches(blockLookup(), block,
                                StatePropertiesPredicate.Builder.properties().hasProperty("level", "8"))));
    }

    /** The crop's product when grown ({@code min}–{@code max}), and its seeds with fortune bonus. */
    public LootTable.Builder dropCrop(Block block, ItemLike product, int min, int max, ItemLike seeds, int bonusSeeds) {
        LootItemCondition.Builder grown = MatchBlock.blockMatches(blockLookup(), block,
                StatePropertiesPredicate.Builder.properties().hasProperty(CropBlock.AGE, CropBlock.MAX_AGE));
        return LootTable.lootTable()
                .withPool(one().add(AlternativesEntry.alternatives(
                        LootItem.lootTableItem(product).when(grown)
                                .apply(SetItemCountFunction.setCount(ContextIntProviders.uniform(min, max))),
                        LootItem.lootTableItem(seeds))))
                .withPool(one().when(grown).add(LootItem.lootTableItem(seeds)
                        .apply(ApplyBonusCount.addBonusBinomialDistributionCount("minecraft:fortune", 0.5714286F, bonusSeeds))))
                .apply(ApplyExplosionDecay.explosionDecay());
    }

    /** Leaves: themselves with shears or silk touch, else their sapling at the vanilla chances and sticks. */
    public LootTable.Builder dropLeaves(Block leaves, Block sapling) {
        return dropLeaves(leaves, sapling, VANILLA_LEAVES_SAPLING_CHANCES);
    }

    /** Leaves dropping their sapling at the given chances by fortune level. */
    public LootTable.Builder dropLeaves(Block leaves, Block sapling, float[] chances) {
        return dropLeavesWith(leaves, sapling, Items.STICK, Items.AIR, chances);
    }

    /** Leaves dropping their sapling, a cut item (sticks) and an extra item (as apples from oak). */
    public LootTable.Builder dropLeavesWith(Block leaves, Block sapling, ItemLike cut, ItemLike extra, float[] chances) {
        LootTable.Builder table = LootTable.lootTable().withPool(one().add(AlternativesEntry.alternatives(
                LootItem.lootTableItem(leaves).when(shearsOrSilkTouchCondition()),
                LootItem.lootTableItem(sapling)
                        .when(ExplosionCondition.survivesExplosion())
                        .when(BonusLevelTableCondition.bonusLevelFlatChance("minecraft:fortune", chances)))));
        LootItemCondition.Builder notCut = shearsOrSilkTouchCondition().invert();
        if (cut.asItem() != Items.AIR) {
            table.withPool(one().when(notCut).add(LootItem.lootTableItem(cut)
                    .apply(SetItemCountFunction.setCount(ContextIntProviders.uniform(1, 2)))
                    .apply(ApplyExplosionDecay.explosionDecay())
                    .when(BonusLevelTableCondition.bonusLevelFlatChance("minecraft:fortune", STICK_CHANCES))));
        }
        if (extra.asItem() != Items.AIR) {
            table.withPool(one().when(shearsOrSilkTouchCondition().invert()).add(LootItem.lootTableItem(extra)
                    .when(ExplosionCondition.survivesExplosion())
                    .when(BonusLevelTableCondition.bonusLevelFlatChance("minecraft:fortune",
                            new float[]{0.005F, 0.0055555557F, 0.00625F, 0.008333334F, 0.025F}))));
        }
        return table;
    }

    /** An ore: itself with silk touch, else {@code count} of its drop with the fortune bonus. */
    public LootTable.Builder dropOre(Block block, Item drop, Holder<ContextIntProvider> count) {
        return LootTable.lootTable().withPool(one().add(AlternativesEntry.alternatives(
                LootItem.lootTableItem(block).when(silkTouch()),
                LootItem.lootTableItem(drop)
                        .apply(SetItemCountFunction.setCount(count.value()))
                        .apply(ApplyBonusCount.addOreBonusCount("minecraft:fortune"))
                        .apply(ApplyExplosionDecay.explosionDecay()))));
    }

    /** A flower pot with a plant: the pot and the plant. */
    public LootTable.Builder dropPottedContents(Block block) {
        LootTable.Builder table = drop(Items.FLOWER_POT);
        if (block instanceof FlowerPotBlock pot && pot.getPotted() != null) table.withPool(one()
                .when(ExplosionCondition.survivesExplosion()).add(LootItem.lootTableItem(pot.getPotted())));
        return table;
    }
}
