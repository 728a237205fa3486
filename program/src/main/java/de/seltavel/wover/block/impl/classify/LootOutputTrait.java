package de.seltavel.wover.block.impl.classify;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.block.api.plants.BaseDoublePlantBlock;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.core.api.template.Template0;
import de.seltavel.wover.core.api.template.Template1;
import de.seltavel.wover.core.api.template.Template2;
import de.seltavel.wover.core.api.template.Template3;
import de.seltavel.wover.core.api.template.Template4;
import de.seltavel.wover.core.api.template.TemplateCall;
import de.seltavel.wover.core.api.template.Templates;
import de.seltavel.wover.entrypoint.LibWoverRecipe;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.loot.api.LootLookupProvider;
import de.seltavel.wover.loot.api.LootTableManager;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.advancements.predicates.StatePropertiesPredicate;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderOwner;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.NestedLootTable;
import net.minecraft.world.level.storage.loot.predicates.ExplosionCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.MatchBlock;
import net.minecraft.world.level.storage.loot.predicates.MatchTool;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Block trait holding the factory that builds the loot table of a block.
 * The factory is normally built from a registered loot template; the
 * {@link TemplateCall call} is kept so the trait can be serialized.
 * <p>
 * {@link #own()} marks loot that its host Kind decides itself. It has
 * no template and cannot be serialized.
 */
public final class LootOutputTrait extends BlockTrait {
    public static final TraitType<LootOutputTrait> TYPE = Traits.datagenOnly(
            LibWoverSets.C,
            "loot",
            LootOutputTrait::dropSelf
    );
    /**
     * Static fields initialise in textual order, so this must stay above every TEMPLATES.register
     * call and above CODEC, which read it while the class loads.
     */
    public static final Templates<LootTableFactory> TEMPLATES = new Templates<>("loot template");

    /**
     * Implementations get both keys, the block and the lookups. A null result means no table is
     * emitted for the block.
     */
    public static interface LootTableFactory {
        LootTable.Builder buildBlockLoot(
                @NotNull ResourceKey<LootTable> key,
                @NotNull ResourceKey<Block> blockKey,
                @NotNull Block block,
                @NotNull LootLookupProvider provider
        );
    }

    /**
     * Double plants take a separate path so only the lower half yields the item, and only if it
     * survives the explosion. All other blocks use the provider's plain self drop.
     */
    private static final Template0<LootTableFactory> DROP_SELF = TEMPLATES.register(
            LibWoverSets.C, "loot/drop_self",
            () -> (key, blockKey, block, provider) -> (block instanceof BaseDoublePlantBlock)
                    ? lowerHalfOnly(block, provider, ExplosionCondition.survivesExplosion())
                    : provider.drop(block)
    );

    /**
     * One roll. The pool-level condition applies to the whole pool. The entry only drops for block
     * states whose TOP property is false, so a state with TOP set produces nothing from this
     * table.
     */
    private static LootTable.Builder lowerHalfOnly(final Block block, final LootLookupProvider provider, final LootItemCondition.Builder when) {
        return LootTable.lootTable().withPool(LootPool.lootPool()
                .setRolls(ContextIntProviders.exactly(1))
                .when(when)
                .add(LootItem.lootTableItem(block)
                        .when(MatchBlock.blockMatches(
                                provider.blockLookup(),
                                block,
                                StatePropertiesPredicate.Builder.properties()
                                        .hasProperty(BaseDoublePlantBlock.TOP, false)
                        )))
        );
    }

    private static final Template0<LootTableFactory> DROP_SELF_NO_EXPLOSION = TEMPLATES.register(
            LibWoverSets.C, "loot/drop_self_no_explosion",
            () -> (key, blockKey, block, provider) -> provider.dropSelfNoExplosion(block)
    );
    private static final Template0<LootTableFactory> DROP_SLAB = TEMPLATES.register(
            LibWoverSets.C, "loot/drop_slab",
            () -> (key, blockKey, block, provider) -> provider.dropSlab(block)
    );
    private static final Template0<LootTableFactory> DROP_NAMED_ENTITY = TEMPLATES.register(
            LibWoverSets.C, "loot/drop_named_entity",
            () -> (key, blockKey, block, provider) -> provider.dropNamedBlockEntity(block)
    );
    private static final Template0<LootTableFactory> SILK_TOUCH_SELF = TEMPLATES.register(
            LibWoverSets.C, "loot/silk_touch_self",
            () -> (key, blockKey, block, provider) -> provider.dropWithSilkTouch(block)
    );

    /**
     * The alternative item is taken out of the arguments once, and the drop is always exactly one
     * of it.
     */
    private static final Template1<ItemLike, SilkTouchOr, LootTableFactory> SILK_TOUCH_OR = TEMPLATES
            .register(
                    LibWoverSets.C, "loot/silk_touch_or",
                    SilkTouchOr.CODEC, SilkTouchOr::new,
                    args -> {
                        final ItemLike otherwise = args.otherwise();
                        return (key, blockKey, block, provider) -> provider.dropWithSilkTouch(block, otherwise, ContextIntProviders.exactly(1));
                    }
            );
    private static final Template1<ItemLike, DropOther, LootTableFactory> DROP_OTHER = TEMPLATES
            .register(
                    LibWoverSets.C, "loot/drop_other",
                    DropOther.CODEC, DropOther::new,
                    args -> {
                        final ItemLike item = args.item();
                        return (key, blockKey, block, provider) -> provider.drop(item);
                    }
            );
    /**
     * This uses the same lower-half restriction as DROP_SELF, but the pool condition is shears or
     * silk touch instead of surviving an explosion.
     */
    private static final Template0<LootTableFactory> SILK_TOUCH_OR_SHEARS_SELF = TEMPLATES.register(
            LibWoverSets.C, "loot/silk_touch_or_shears_self",
            () -> (key, blockKey, block, provider) -> (block instanceof BaseDoublePlantBlock)
                    ? lowerHalfOnly(block, provider, provider.shearsOrSilkTouchCondition())
                    : provider.dropWithSilkTouchOrShears(block)
    );
    /**
     * The sapling supplier is resolved each time the table is built, not when the trait is
     * created, so the sapling block only has to exist by then.
     */
    private static final Template3<Supplier<Block>, ItemLike, ItemLike, DropLeavesWith, LootTableFactory> DROP_LEAVES_WITH = TEMPLATES
            .register(
                    LibWoverSets.C, "loot/drop_leaves_with",
                    DropLeavesWith.CODEC, DropLeavesWith::new,
                    args -> (key, blockKey, block, provider) -> provider.dropLeavesWith(
                            block,
                            args.sapling().get(), args.cut(), args.extra(),
                            LootLookupProvider.VANILLA_LEAVES_SAPLING_CHANCES
                    )
            );
    /**
     * The block is passed twice, both as the crop and as the item dropped for seeds.
     */
    private static final Template4<ItemLike, Integer, Integer, Integer, Crop, LootTableFactory> CROP = TEMPLATES
            .register(
                    LibWoverSets.C, "loot/crop",
                    Crop.CODEC, Crop::new,
                    args -> (key, blockKey, block, provider) -> provider.dropCrop(
                            block,
                            args.product(), args.minProduct(), args.maxProduct(),
                            block, args.bonusSeeds()
                    )
            );
    private static final Template0<LootTableFactory> DROP_DOOR = TEMPLATES.register(
            LibWoverSets.C, "loot/drop_door",
            () -> (key, blockKey, block, provider) -> provider.dropDoor(block)
    );
    private static final Template0<LootTableFactory> DROP_COMPOSTER = TEMPLATES.register(
            LibWoverSets.C, "loot/drop_composter",
            () -> (key, blockKey, block, provider) -> provider.dropComposter(block)
    );
    /**
     * Without silk touch the drop is exactly three books.
     */
    private static final Template0<LootTableFactory> DROP_BOOKSHELF = TEMPLATES.register(
            LibWoverSets.C, "loot/drop_bookshelf",
            () -> (key, blockKey, block, provider) -> provider.dropWithSilkTouch(block, Items.BOOK, ContextIntProviders.exactly(3))
    );
    private static final Template0<LootTableFactory> DROP_SILK_TOUCH_OR_HOE_OR_SHEARS = TEMPLATES.register(
            LibWoverSets.C, "loot/drop_silk_touch_or_hoe_or_shears",
            () -> (key, blockKey, block, provider) -> provider.dropWithSilkTouchOrHoeOrShears(block)
    );
    private static final Template1<Optional<Supplier<Block>>, DropLeaves, LootTableFactory> DROP_LEAVES = TEMPLATES
            .register(
                    LibWoverSets.C, "loot/drop_leaves",
                    DropLeaves.CODEC, DropLeaves::new,
                    args -> {
                        // An absent sapling falls back to the leaves block itself. The supplier is
                        // resolved only when the table is built.
                        final Supplier<Block> sapling = args.sapling().orElse(null);
                        return (key, blockKey, block, provider) -> provider.dropLeaves(
                                block,
                                (sapling == null) ? block : sapling.get()
                        );
                    }
            );

    private static final Template2<Float, Optional<Supplier<Block>>, DropLeavesChance, LootTableFactory> DROP_LEAVES_CHANCE = TEMPLATES
            .register(
                    LibWoverSets.C, "loot/drop_leaves_chance",
                    DropLeavesChance.CODEC, DropLeavesChance::new,
                    args -> {
                        final Float saplingChance = args.saplingChance();
                        final Supplier<Block> sapling = args.sapling().orElse(null);
                        // Four chances derived from one base chance. For 0.05 they are 0.04, 0.05,
                        // about 0.0667 and about 0.0833. At the allowed maximum of 0.6 the largest
                        // is 0.6 * 1.666 = 0.9996, so every entry stays below 1.
                        final float[] chances = new float[]{
                                saplingChance * 0.80f,
                                saplingChance,
                                saplingChance * 1.333f,
                                saplingChance * 1.666f
                        };
                        // The same array instance is passed to every table this factory builds.
                        return (key, blockKey, block, provider) -> provider.dropLeaves(
                                block,
                                (sapling == null) ? block : sapling.get(),
                                chances
                        );
                    }
            );
    /**
     * The drop supplier is resolved when the table is built, and the count holder is passed on
     * unchanged.
     */
    private static final Template2<Supplier<Item>, Holder<ContextIntProvider>, DropOre, LootTableFactory> DROP_ORE = TEMPLATES
            .register(
                    LibWoverSets.C, "loot/drop_ore",
                    DropOre.CODEC, DropOre::new,
                    args -> {
                        final Supplier<Item> drop = args.drop();
                        final Holder<ContextIntProvider> count = args.count();
                        return (key, blockKey, block, provider) -> provider.dropOre(block, drop.get(), count);
                    }
            );

    private static final Template2<ResourceKey<LootTable>, Optional<Either<TagKey<Item>, List<Item>>>, LootTableFrom, LootTableFactory> LOOT_TABLE = TEMPLATES
            .register(
                    LibWoverSets.C, "loot/loot_table",
                    LootTableFrom.CODEC, LootTableFrom::new,
                    args -> (key, blockKey, block, provider) -> {
                        // unwrap delegating lookups to reach the owner of the loot table registry
                        HolderOwner<?> holderOwner = (HolderOwner<?>) provider.provider
                                .createSerializationContext(JsonOps.INSTANCE)
                                .getter(Registries.LOOT_TABLE)
                                .orElseThrow();
                        // The loop stops at the first owner that is not a delegating lookup, and
                        // the standalone reference below is created against that owner.
                        while (holderOwner instanceof HolderLookup.RegistryLookup.Delegate<?> del)
                            holderOwner = del.parent();
                        // The reference carries only the owner and the table key, so the nested
                        // table is referenced by key and not copied into this one.
                        Holder<LootTable> t = Holder.Reference.createStandAlone(
                                (HolderOwner<LootTable>) holderOwner, args.table()
                        );
                        // One roll of a single entry that references the nested table.
                        LootPool.Builder pool = LootPool.lootPool()
                                .setRolls(ContextIntProviders.exactly(1))
                                .add(NestedLootTable.lootTableReference(t));
                        // Without tools the pool has no condition and the nested table always
                        // runs. A tag and an item list both become a single tool predicate.
                        args.tools().ifPresent(tools -> pool.when(MatchTool.toolMatches(tools
                                .map(
                                        l -> ItemPredicate.Builder.item()
                                                .of(provider.itemLookup(), l),
                                        r -> ItemPredicate.Builder.item()
                                                .of(provider.itemLookup(), r.toArray(ItemLike[]::new))
                                ))));

                        return LootTable.lootTable().withPool(pool);
                    }
            );
    /** The pot and the plant of a flower pot. */
    private static final Template0<LootTableFactory> DROP_POTTED_CONTENTS = TEMPLATES.register(
            LibWoverSets.C, "loot/drop_potted_contents",
            () -> (key, blockKey, block, provider) -> provider.dropPottedContents(block)
    );
    /** The block, carrying the listed components of its block entity. */
    private static final Template1<List<Identifier>, DropSelfCopying, LootTableFactory> DROP_SELF_COPYING = TEMPLATES
            .register(
                    LibWoverSets.C, "loot/drop_self_copying",
                    DropSelfCopying.CODEC, DropSelfCopying::new,
                    args -> (key, blockKey, block, provider) -> provider.dropSelfCopying(block, args.components())
            );

    /**
     * Decoding always succeeds and yields a trait that has a call. Encoding fails only for the
     * own() trait, whose call is null.
     */
    public static final MapCodec<LootOutputTrait> CODEC = TEMPLATES.codec().flatXmap(
            call -> DataResult.success(new LootOutputTrait(call)),
            loot -> (loot.call != null)
                    ? DataResult.success(loot.call)
                    : DataResult.error(() -> "This is the loot a Kind decides itself and has no template; state a loot template")
    );

    /**
     * The factory is fixed at construction, and equality ignores it, comparing only the call or
     * the instance.
     */
    private final LootTableFactory factory;
    /**
     * The template call the factory was built from. It is present
     * unless the {@link #own()} kind, which has no template, is concerned.
     */
    @Nullable
    private final TemplateCall<?, LootTableFactory> call;

    private LootOutputTrait(LootTableFactory factory) {
        this.factory = factory;
        this.call = null;
    }

    /**
     * The factory is built right away, so anything call.build() throws surfaces when the trait is
     * created, not later in bootstrapLootTables.
     */
    private LootOutputTrait(TemplateCall<?, LootTableFactory> call) {
        this.factory = call.build();
        this.call = call;
    }

    /**
     * Wraps the given template {@link TemplateCall call} into a {@link LootOutputTrait}.
     *
     * @param call The template {@link TemplateCall call} to wrap.
     * @return A {@link LootOutputTrait} instance wrapping the given {@link TemplateCall call}.
     */
    public static LootOutputTrait of(final TemplateCall<?, LootTableFactory> call) {
        return new LootOutputTrait(call);
    }

    /**
     * @return The {@link TemplateCall call} the factory was built from
     * or {@code null} for the loot a Kind decides itself, see {@link #own()}.
     */
    public @Nullable TemplateCall<?, LootTableFactory> call() {
        // This is null only for own() traits, which are also the only ones CODEC refuses to
        // encode.
        return call;
    }

    /**
     * Marks loot that the host Kind decides itself. It has no template,
     * and its factory throws when it is asked to build a table.
     */
    static LootOutputTrait own() {
        // If an own() trait reaches bootstrapLootTables, this exception is caught and logged there
        // like any other per-block failure, and the remaining blocks still get their tables.
        return new LootOutputTrait((key, blockKey, block, provider) -> {
            throw new IllegalStateException("The own loot of a Kind is never built");
        });
    }

    /** Creates a loot trait that drops a flower pot and the plant in it. */
    public static LootOutputTrait dropPottedContents() {
        return of(DROP_POTTED_CONTENTS.from());
    }

    /** Creates a loot trait that drops the block with the listed components of its block entity. */
    public static LootOutputTrait dropSelfCopying(List<Identifier> components) {
        return of(DROP_SELF_COPYING.from(List.copyOf(components)));
    }

    /**
     * Creates a loot trait that drops the block itself. For double plants
     * only the lower half drops, if it survives an explosion.
     *
     * @return A {@link LootOutputTrait} dropping the block itself.
     */
    public static LootOutputTrait dropSelf() {
        return of(DROP_SELF.from());
    }

    /**
     * Creates a loot trait that drops the block itself, without
     * explosion condition.
     *
     * @return A {@link LootOutputTrait} which drops the block itself
     * without the need to survive an explosion.
     */
    public static LootOutputTrait dropSelfNoExplosion() {
        return of(DROP_SELF_NO_EXPLOSION.from());
    }

    /**
     * Creates a loot trait for slab drops.
     *
     * @return A {@link LootOutputTrait} dropping the block as a slab.
     */
    public static LootOutputTrait dropSlab() {
        return of(DROP_SLAB.from());
    }

    /**
     * Creates a loot trait for dropping a named block entity.
     *
     * @return A {@link LootOutputTrait} for dropping a named block entity.
     */
    public static LootOutputTrait dropNamedEntity() {
        return of(DROP_NAMED_ENTITY.from());
    }

    /**
     * Creates a loot trait that drops the block when mined with silk touch.
     *
     * @return A {@link LootOutputTrait} dropping the block with silk touch.
     */
    public static LootOutputTrait silkTouchSelf() {
        return of(SILK_TOUCH_SELF.from());
    }

    /**
     * Creates a loot trait that drops the block itself when the silk-touch
     * enchantment is present. Otherwise one of the given alternative
     * {@link ItemLike item} is dropped.
     *
     * @param otherwise The alternative {@link ItemLike item} to drop when
     *                  the silk-touch enchantment is not present.
     * @return A {@link LootOutputTrait} dropping the block or the given
     * alternative {@link ItemLike item}.
     */
    public static LootOutputTrait silkTouchOr(final ItemLike otherwise) {
        return of(SILK_TOUCH_OR.from(otherwise));
    }

    /**
     * Creates a loot trait that drops the given {@link ItemLike item}.
     *
     * @param item The {@link ItemLike item} to drop
     * @return A {@link LootOutputTrait} dropping the given {@link ItemLike item}.
     */
    public static LootOutputTrait dropOther(final ItemLike item) {
        return of(DROP_OTHER.from(item));
    }


    /**
     * Creates a loot trait that drops the block itself when mined with
     * silk touch or shears. For double plants only the lower half drops.
     *
     * @return A {@link LootOutputTrait} dropping the block with silk touch
     * or shears.
     */
    public static LootOutputTrait silkTouchOrShearsSelf() {
        return of(SILK_TOUCH_OR_SHEARS_SELF.from());
    }

    /**
     * Creates a loot trait for leaves that drop the given sapling with the
     * vanilla leaf sapling chances, together with a cut and an extra item.
     *
     * @param sapling The sapling supplier associated with the leaves.
     * @param cut     The cut ItemLike.
     * @param extra   The extra ItemLike.
     * @return A {@link LootOutputTrait} for the leaves.
     */
    public static LootOutputTrait dropLeavesWith(
            final Supplier<Block> sapling,
            final ItemLike cut,
            final ItemLike extra
    ) {
        return of(DROP_LEAVES_WITH.from(sapling, cut, extra));
    }

    /**
     * Creates a loot trait for a crop whose seed is the block itself.
     *
     * @param product    The product of the crop.
     * @param minProduct The minimum number of products harvested.
     * @param maxProduct The maximum number of products harvested.
     * @param bonusSeeds The bonus seed value passed to the crop loot.
     * @return A {@link LootOutputTrait} representing the harvesting of a crop.
     */
    public static LootOutputTrait crop(
            final ItemLike product,
            final int minProduct,
            final int maxProduct,
            final int bonusSeeds
    ) {
        return of(CROP.from(product, minProduct, maxProduct, bonusSeeds));
    }

    /**
     * Creates a loot trait for dropping a door.
     *
     * @return A {@link LootOutputTrait} representing the drop of a door.
     */
    public static LootOutputTrait dropDoor() {
        return of(DROP_DOOR.from());
    }

    /**
     * Creates a loot trait for dropping a composter.
     *
     * @return A {@link LootOutputTrait} representing the
     * dropping of a composter.
     */
    public static LootOutputTrait dropComposter() {
        return of(DROP_COMPOSTER.from());
    }

    /**
     * Creates a loot trait for a bookshelf: the block itself with silk
     * touch, otherwise three {@link Items#BOOK books}.
     *
     * @return A {@link LootOutputTrait} representing the
     * dropping of a bookshelf.
     */
    public static LootOutputTrait dropBookshelf() {
        return of(DROP_BOOKSHELF.from());
    }

    /**
     * Creates a loot trait that drops the block when mined with
     * silk touch, a hoe, or shears.
     *
     * @return A {@link LootOutputTrait} for dropping the block with
     * silk touch, hoe, or shears.
     */
    public static LootOutputTrait dropSilkTouchOrHoeOrShears() {
        return of(DROP_SILK_TOUCH_OR_HOE_OR_SHEARS.from());
    }

    /**
     * Creates a loot trait for dropping leaves.
     *
     * @param sapling The {@link Block sapling} to drop, or {@code null}
     *                to use the leaves block itself.
     * @return A {@link LootOutputTrait} representing the
     * dropping of leaves along with an optional sapling.
     */
    public static LootOutputTrait dropLeaves(@Nullable final Block sapling) {
        // Wraps the block in a constant supplier. A null block gives an empty Optional, which
        // makes the factory use the leaves block.
        return of(DROP_LEAVES.from(Optional.ofNullable(sapling).map(b -> () -> b)));
    }


    /**
     * Creates a loot trait for dropping leaves and a sapling with
     * the given base chance.
     *
     * @param saplingChance The chance of dropping a sapling, in [0, 0.6].
     * @param sapling       The {@link Block sapling} to drop, or {@code null}
     *                      to use the leaves block itself.
     * @return A {@link LootOutputTrait} representing the dropping of
     * leaves and a sapling with a specified chance.
     */
    public static LootOutputTrait dropLeaves(final float saplingChance, @Nullable final Block sapling) {
        // the chance is a probability; a 1-in-N count passed by mistake is rejected
        if (saplingChance < 0 || saplingChance > 0.6f) {
            throw new IllegalArgumentException(
                    "dropLeaves() sapling chance must be a probability in [0, 0.6], got " + saplingChance
                            + (sapling == null ? "" : " for " + sapling)
                            + ". A 1-in-N drop is 1F / N, not N."
            );
        }
        // The range checked above is the same as the codec's floatRange on sapling_chance, so
        // values accepted here also encode and decode.
        return of(DROP_LEAVES_CHANCE.call(new DropLeavesChance(
                saplingChance,
                Optional.ofNullable(sapling).map(b -> () -> b)
        )));
    }

    /**
     * Creates a loot trait for dropping
     * ore with a specified quantity.
     *
     * @param drop  The drop {@link Item item}.
     * @param count The quantity of the dropped ore.
     * @return A {@link LootOutputTrait} representing the
     * dropping of ore with a specified quantity.
     */
    public static LootOutputTrait dropOre(
            final Supplier<Item> drop,
            final Holder<ContextIntProvider> count
    ) {
        return of(DROP_ORE.from(drop, count));
    }

    /**
     * Creates a loot trait for dropping
     * from a given table.
     *
     * @param table The {@link LootTable loot table} from which to drop.
     * @return A {@link LootOutputTrait} representing the
     * dropping of items from a specific loot table.
     */
    public static LootOutputTrait dropLootTable(
            final ResourceKey<LootTable> table
    ) {
        // An empty tools value means no tool condition is added to the pool.
        return of(LOOT_TABLE.from(table, Optional.empty()));
    }

    /**
     * Creates a loot trait for dropping from a given table, only when
     * the tool matches the given item tag.
     *
     * @param table The {@link LootTable loot table} from which to drop.
     * @param tools The item tag the tool must match.
     * @return A {@link LootOutputTrait} representing the
     * dropping of items from a specific loot table with a tool condition.
     */
    public static LootOutputTrait dropLootTable(
            final ResourceKey<LootTable> table,
            final TagKey<Item> tools
    ) {
        // Either.left carries an item tag.
        return of(LOOT_TABLE.from(table, Optional.of(Either.left(tools))));
    }

    /**
     * Creates a loot trait for dropping from a given table, only when
     * the tool is one of the given items.
     *
     * @param table The {@link LootTable loot table} from which to drop.
     * @param tools The items the tool must be one of.
     * @return A {@link LootOutputTrait} representing the
     * dropping of items from a specific loot table with a tool condition.
     */
    public static LootOutputTrait dropLootTable(
            final ResourceKey<LootTable> table,
            final List<Item> tools
    ) {
        // List.copyOf throws on null elements, and later changes to the caller's list do not reach
        // the stored call.
        return of(LOOT_TABLE.from(table, Optional.of(Either.right(List.copyOf(tools)))));
    }

    @Override
    public boolean equals(final Object o) {
        // A trait with a call is compared by its call, so two traits from equal template arguments
        // are equal. A trait without a call, from own(), is equal only to itself.
        return o instanceof LootOutputTrait other && (call != null ? call.equals(other.call) : this == o);
    }

    @Override
    public int hashCode() {
        // This is kept consistent with equals: call-based traits hash by their call, and own()
        // traits hash by identity.
        return call != null ? call.hashCode() : System.identityHashCode(this);
    }

    /**
     * Returns the factory responsible for creating the loot-table.
     *
     * @return The specific {@link LootTableFactory factory} from which
     * the loot-table can be created.
     */
    public LootTableFactory factory() {
        return factory;
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    public static void bootstrapLootTables(
            @NotNull final ModCore modCore,
            @NotNull final LootLookupProvider lookup,
            @NotNull final BiConsumer<ResourceKey<LootTable>, LootTable.Builder> tableConsumer
    ) {
        // This overload's filter accepts every block of the mod.
        bootstrapLootTables(modCore, lookup, tableConsumer, (b, block) -> true);
    }

    /**
     * Builds the loot tables of all blocks of the mod that carry a
     * {@link LootOutputTrait} and pass the filter. Failures are logged
     * per block and do not stop the others.
     */
    public static void bootstrapLootTables(
            @NotNull final ModCore modCore,
            @NotNull final LootLookupProvider lookup,
            @NotNull final BiConsumer<ResourceKey<LootTable>, LootTable.Builder> tableConsumer,
            @NotNull final BiPredicate<ResourceKey<Block>, Block> filter
    ) {
        // The filter runs before the trait lookup. Blocks that pass it but carry no
        // LootOutputTrait are skipped without a log entry.
        BlockRegistry.forMod(modCore)
                     .allEntries()
                     .filter(b -> filter.test(b.getKey(), b.getValue()))
                     .forEach(b -> ClassifiedBlocks.findTrait(b.getValue(), LootOutputTrait.class).ifPresent(loot -> {
                         // The try covers the key lookup, the build and the consumer call for one
                         // block. An exception in any of them skips only that block.
                         try {
                             ResourceKey<LootTable> tableKey = LootTableManager.getBlockLootTableKey(b.getKey());
                             LootTable.Builder builder = loot.factory()
                                                             .buildBlockLoot(tableKey, b.getKey(), b.getValue(), lookup);
                             // A factory may return null. The block then gets no table, and
                             // nothing is passed to the consumer.
                             if (builder != null) {
                                 tableConsumer.accept(tableKey, builder);
                             }
                         } catch (Exception ex) {
                             LibWoverRecipe.C.LOG.error("Failed to build loot-table for block: " + b.getKey(), ex);
                         }
                     }));
    }

    /**
     * The field name here is the JSON key the template call uses.
     */
    private record SilkTouchOr(ItemLike otherwise) {
        static final MapCodec<SilkTouchOr> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WoverCodecs.ITEM_LIKE.fieldOf("otherwise").forGetter(SilkTouchOr::otherwise)
        ).apply(i, SilkTouchOr::new));
    }

    private record DropOther(ItemLike item) {
        static final MapCodec<DropOther> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WoverCodecs.ITEM_LIKE.fieldOf("item").forGetter(DropOther::item)
        ).apply(i, DropOther::new));
    }

    /**
     * All three fields are required, and sapling is stored as a supplier.
     */
    private record DropLeavesWith(Supplier<Block> sapling, ItemLike cut, ItemLike extra) {
        static final MapCodec<DropLeavesWith> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WoverCodecs.BLOCK_SUPPLIER.fieldOf("sapling").forGetter(DropLeavesWith::sapling),
                WoverCodecs.ITEM_LIKE.fieldOf("cut").forGetter(DropLeavesWith::cut),
                WoverCodecs.ITEM_LIKE.fieldOf("extra").forGetter(DropLeavesWith::extra)
        ).apply(i, DropLeavesWith::new));
    }

    /**
     * min_product and max_product are limited to 1..64 and default to 1. bonus_seeds is limited to
     * 0..16 and defaults to 3.
     */
    private record Crop(ItemLike product, int minProduct, int maxProduct, int bonusSeeds) {
        static final MapCodec<Crop> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WoverCodecs.ITEM_LIKE.fieldOf("product").forGetter(Crop::product),
                Codec.intRange(1, 64).optionalFieldOf("min_product", 1).forGetter(Crop::minProduct),
                Codec.intRange(1, 64).optionalFieldOf("max_product", 1).forGetter(Crop::maxProduct),
                Codec.intRange(0, 16).optionalFieldOf("bonus_seeds", 3).forGetter(Crop::bonusSeeds)
        ).apply(i, Crop::new));
    }

    /**
     * Without a sapling field the leaves block itself is used as the sapling.
     */
    private record DropLeaves(Optional<Supplier<Block>> sapling) {
        static final MapCodec<DropLeaves> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WoverCodecs.BLOCK_SUPPLIER.optionalFieldOf("sapling").forGetter(DropLeaves::sapling)
        ).apply(i, DropLeaves::new));
    }

    /**
     * sapling_chance is required and limited to [0, 0.6]. sapling is optional.
     */
    private record DropLeavesChance(float saplingChance, Optional<Supplier<Block>> sapling) {
        static final MapCodec<DropLeavesChance> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(0, 0.6f).fieldOf("sapling_chance").forGetter(DropLeavesChance::saplingChance),
                WoverCodecs.BLOCK_SUPPLIER.optionalFieldOf("sapling").forGetter(DropLeavesChance::sapling)
        ).apply(i, DropLeavesChance::new));
    }

    /**
     * The count is always written inline through the direct codec. Decoding wraps it in a direct
     * holder, and encoding writes the holder's value.
     */
    private record DropOre(Supplier<Item> drop, Holder<ContextIntProvider> count) {
        static final MapCodec<DropOre> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WoverCodecs.ITEM_SUPPLIER.fieldOf("drop").forGetter(DropOre::drop),
                ContextIntProviders.DIRECT_CODEC.xmap(Holder::direct, Holder::value)
                        .fieldOf("count")
                        .forGetter(DropOre::count)
        ).apply(i, DropOre::new));
    }

    private record LootTableFrom(
            ResourceKey<LootTable> table,
            Optional<Either<TagKey<Item>, List<Item>>> tools
    ) {
        /**
         * tools is either an item tag, written in the hashed form with a leading '#', or a list of
         * item ids, and it may be omitted.
         */
        static final MapCodec<LootTableFrom> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                ResourceKey.codec(Registries.LOOT_TABLE).fieldOf("table").forGetter(LootTableFrom::table),
                Codec.either(TagKey.hashedCodec(Registries.ITEM), BuiltInRegistries.ITEM.byNameCodec().listOf())
                        .optionalFieldOf("tools").forGetter(LootTableFrom::tools)
        ).apply(i, LootTableFrom::new));
    }

    private record DropSelfCopying(List<Identifier> components) {
        static final MapCodec<DropSelfCopying> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.listOf().fieldOf("components").forGetter(DropSelfCopying::components)
        ).apply(i, DropSelfCopying::new));
    }
}
