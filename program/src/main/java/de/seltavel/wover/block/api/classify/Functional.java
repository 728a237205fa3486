/*
 * Defines the functional block kinds as static singletons, each built by a private create() that
 * makes its input keys and hands them to the Kind constructor, together with a block factory and
 * the list of material values the kind reads. At resolve time each kind reads its inputs and
 * material values from the ResolveContext and applies strength, sound and map color through
 * KindSupport.physical. It collects block and item tags in one TagsTrait.Builder, adds the traits
 * it needs (block entity, loot, model, recipe, fire), and adds the built tags as its final step.
 * Kinds with a required base read it early in resolve, while kinds whose recipe blocks are
 * optional defer those lookups into a supplier. The two sign kinds also cover a wall role and a
 * shared item: the role input picks which block class the factory builds, and only the non-wall
 * role emits loot, model and recipe.
 */
package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.api.model.ModelTraitLibrary;
import de.seltavel.wover.block.impl.classify.ChestRendererTrait;
import de.seltavel.wover.block.impl.classify.KindSupport;
import de.seltavel.wover.block.impl.classify.LootOutputTrait;
import de.seltavel.wover.block.impl.classify.ModelOutputTrait;
import de.seltavel.wover.block.impl.classify.RecipeOutputTrait;
import de.seltavel.wover.block.impl.classify.TagsTrait;
import de.seltavel.wover.block.impl.classify.ValidBlockEntityTrait;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.recipe.api.RecipeMaterial;
import de.seltavel.wover.recipe.api.RecipeTraitLibrary;
import de.seltavel.wover.tag.api.predefined.CommonBlockTags;
import de.seltavel.wover.tag.api.predefined.CommonItemTags;

import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.HangingSignItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.ShelfBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.entity.SignText;

import org.jetbrains.annotations.Nullable;

/**
 * Block kinds for functional blocks: chests, barrels, shelves, bookshelves, crafting tables, composters and signs.
 */
public final class Functional {
    /** The {@link Category category} of all functional blocks. */
    public static final Category CATEGORY =
            Category.register(LibWoverSets.C, "functional").register();

    /** Chest kind. */
    public static final ChestKind CHEST = ChestKind.create();

    /**
     * Every kind below passes CATEGORY to the Kind constructor. Static fields initialise in
     * textual order, so these declarations must stay below CATEGORY, or the kinds would receive a
     * null category.
     */
    public static final BarrelKind BARREL = BarrelKind.create();

    /**
     * Shelf, chiseled bookshelf and bookshelf are three separate kinds with their own paths and
     * inputs. Of these, only the shelf and the chiseled bookshelf add a block entity trait.
     */
    public static final ShelfKind SHELF = ShelfKind.create();
    public static final ChiseledBookshelfKind CHISELED_BOOKSHELF = ChiseledBookshelfKind.create();
    public static final BookshelfKind BOOKSHELF = BookshelfKind.create();

    /** Crafting table kind. */
    public static final CraftingTableKind CRAFTING_TABLE = CraftingTableKind.create();

    /**
     * The composter kind reads no base block, only a slab, and that slab is used only by its
     * default recipe.
     */
    public static final ComposterKind COMPOSTER = ComposterKind.create();

    /**
     * Standing and hanging signs are separate kinds, each covering its own main, wall and item
     * roles.
     */
    public static final SignKind SIGN = SignKind.create();
    public static final HangingSignKind HANGING_SIGN = HangingSignKind.create();

    /**
     * Holds constants only and is never instantiated.
     */
    private Functional() {
    }

    /**
     * Shared by both sign item factories. It caps the stack size at 16 and gives every new sign
     * item empty front and back text components, chaining onto the caller's properties.
     */
    private static Item.Properties signProperties(Item.Properties properties) {
        return properties.stacksTo(16)
                         .component(DataComponents.SIGN_TEXT_FRONT, SignText.EMPTY)
                         .component(DataComponents.SIGN_TEXT_BACK, SignText.EMPTY);
    }

    /** A required block input. */
    private static InputKey<Block> required(String path) {
        // Required keys have no default, so resolve can read them with ctx.input directly instead
        // of going through KindSupport.requireBlock.
        return InputKey.required(LibWoverSets.C, path, Block.class, WoverCodecs.BLOCK);
    }

    /**
     * The optional input supplying the wall variant of a kind. Its default throws, as the wall block is only known
     * once it is registered.
     */
    private static InputKey<Supplier> wallBlock(String path) {
        // The key is typed with the raw Supplier because a class literal cannot carry a generic
        // argument. Reading the input never throws; only calling get() on the default does, so
        // anything that receives this supplier must defer calling it.
        return InputKey.optional(LibWoverSets.C, path, Supplier.class, InputCodecs.BLOCK_SUPPLIER, (Supplier<Block>) () -> {
            throw new IllegalStateException("The wall block of a compound Kind is only known once it is registered");
        });
    }

    /** Applies the strength, sound and map color of the material. */
    private static void common(ResolveContext ctx, TagsTrait.Builder tags) {
        // MAP_COLOR is passed as a key rather than a read value, unlike strength and sound. Kinds
        // whose strength or sound come from their own inputs (shelf, chiseled bookshelf, signs)
        // call KindSupport.physical directly instead of this helper.
        KindSupport.physical(
                ctx,
                ctx.value(MaterialValues.STRENGTH),
                ctx.value(MaterialValues.SOUND),
                MaterialValues.MAP_COLOR,
                false,
                tags
        );
    }

    /**
     * Models chests. Chests get the chest tags, and the wooden chest tags when the material belongs to the wood family.
     */
    public static final class ChestKind extends Kind {
        /** The material the chest is made from, e.g. {@literal minecraft:spruce_planks}. */
        public final InputKey<Block> BASE;

        /** The loot dropped by the chest. */
        public final InputKey<LootOutputTrait> LOOT;

        /** The crafting recipe of the chest. */
        public final InputKey<RecipeOutputTrait> RECIPE;

        /** The burn rate of the chest, by default the rate of logs. */
        private final KindSupport.Fire fire;

        private ChestKind(InputKey<Block> base, InputKey<LootOutputTrait> loot, InputKey<RecipeOutputTrait> recipe, KindSupport.Fire fire) {
            // The consumes list names exactly the material values this kind reads: STRENGTH and
            // SOUND through common, MAP_COLOR as the key given to physical, and FAMILY in resolve.
            // A new ctx.value call in resolve would need a matching entry here.
            super(
                    LibWoverSets.C,
                    "functional/chest",
                    CATEGORY,
                    (BlockCreator) (properties, ctx) -> new ChestBlock(() -> BlockEntityTypes.CHEST, SoundEvents.CHEST_OPEN, SoundEvents.CHEST_CLOSE, properties),
                    KindSupport.inputs(fire, base, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY
                    )
            );
            this.BASE = base;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        /**
         * BASE is required, so a chest definition without a base block cannot be given. The burn
         * rate defaults to DefaultFuelTicks.LOGS.
         */
        static ChestKind create() {
            return new ChestKind(
                    required("functional/chest/base"),
                    KindSupport.loot("functional/chest"),
                    KindSupport.recipe("functional/chest"),
                    KindSupport.Fire.of("functional/chest", DefaultFuelTicks.LOGS)
            );
        }

        /**
         * Resolves one chest block. The order is physical properties and tags, then the block
         * entity and renderer traits, then loot, model, recipe and fire, and finally the collected
         * tags.
         */
        public void resolve(ResolveContext ctx) {
            // The base is read up front because both the model lambda and the eagerly built
            // default recipe need it.
            Block base = ctx.input(BASE);
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            // Applied to chests, barrels and shelves here, but not to the bookshelf, crafting
            // table, composter or chiseled bookshelf.
            KindSupport.noOcclusion(ctx);
            tags.block(CommonBlockTags.CHEST).item(CommonItemTags.CHEST);
            // For example, a material whose family is WOOD gets both the chest and the wooden
            // chest tags on block and item, while any other family gets only the chest tags.
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.WOOD) {
                tags.block(CommonBlockTags.WOODEN_CHEST).item(CommonItemTags.WOODEN_CHEST);
            }

            // The type given here, BlockEntityTypes.CHEST, matches the one the block factory
            // passes to ChestBlock.
            ctx.addTrait(new ValidBlockEntityTrait(BlockEntityTypes.CHEST));
            ctx.addTrait(new ChestRendererTrait());

            // The default loot for chests is dropNamedEntity. Barrels use the same default.
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropNamedEntity());
            // The lambda captures the block already read from BASE, so the model trait needs no
            // later lookup.
            ctx.addTrait(new ModelOutputTrait(ModelTraitLibrary.chest(() -> base)));
            // Unlike barrels, the default recipe is built eagerly here, because its only
            // ingredient is the required base.
            KindSupport.recipe(ctx, RECIPE, new RecipeOutputTrait(RecipeTraitLibrary.chest(RecipeMaterial.of(base))));
            fire.apply(ctx);
            // The tags trait is added after every tag call, including those made inside common, so
            // it carries all chest and wooden chest tags.
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Models barrels. Their base and slab are optional because those blocks serve only the default
     * recipe; the model takes no material block.
     */
    public static final class BarrelKind extends Kind {
        /** The material the barrel is made from, e.g. {@literal minecraft:spruce_planks}. */
        public final InputKey<Block> BASE;
        /** The slab used in the barrel recipe. */
        public final InputKey<Block> SLAB;

        /** The loot dropped by the barrel. */
        public final InputKey<LootOutputTrait> LOOT;

        /** The crafting recipe of the barrel, by default built from {@link #BASE} and {@link #SLAB}. */
        public final InputKey<RecipeOutputTrait> RECIPE;

        /** The burn rate of the barrel, by default the rate of logs. */
        private final KindSupport.Fire fire;

        private BarrelKind(
                InputKey<Block> base,
                InputKey<Block> slab,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // BarrelBlock::new is passed directly as the block factory. The consumes list matches
            // the values that common and the FAMILY check read in resolve.
            super(
                    LibWoverSets.C,
                    "functional/barrel",
                    CATEGORY,
                    BarrelBlock::new,
                    KindSupport.inputs(fire, base, slab, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY
                    )
            );
            this.BASE = base;
            this.SLAB = slab;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        /**
         * Both the base and the slab are optional keys, so a barrel can be defined without them as
         * long as its recipe does not need them.
         */
        static BarrelKind create() {
            return new BarrelKind(
                    KindSupport.optionalBlock("functional/barrel/base"),
                    KindSupport.optionalBlock("functional/barrel/slab"),
                    KindSupport.loot("functional/barrel"),
                    KindSupport.recipe("functional/barrel"),
                    KindSupport.Fire.of("functional/barrel", DefaultFuelTicks.LOGS)
            );
        }

        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            // Same tag pattern as chests: the generic barrel tags always, and the wooden barrel
            // tags only for the WOOD family.
            KindSupport.noOcclusion(ctx);
            tags.block(CommonBlockTags.BARREL).item(CommonItemTags.BARREL);
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.WOOD) {
                tags.block(CommonBlockTags.WOODEN_BARREL).item(CommonItemTags.WOODEN_BARREL);
            }

            ctx.addTrait(new ValidBlockEntityTrait(BlockEntityTypes.BARREL));

            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropNamedEntity());
            // The barrel model takes no material block, so BASE is used by the recipe alone.
            ctx.addTrait(new ModelOutputTrait(ModelTraitLibrary.barrel()));
            // BASE and SLAB are looked up through requireBlock inside the supplier. That lookup
            // runs only when KindSupport.recipe calls the supplier, not during resolve itself.
            KindSupport.recipe(ctx, RECIPE, () -> new RecipeOutputTrait(RecipeTraitLibrary.barrel(
                    RecipeMaterial.of(KindSupport.requireBlock(this, ctx, BASE)),
                    RecipeMaterial.of(KindSupport.requireBlock(this, ctx, SLAB))
            )));
            fire.apply(ctx);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Models wooden shelves. The base feeds the model, the stripped log feeds the default recipe,
     * and the sound comes from its own input rather than from the material.
     */
    public static final class ShelfKind extends Kind {

        /**
         * The material the shelf is made from; used for its model.
         */
        public final InputKey<Block> BASE;
        /**
         * The stripped log used in the shelf recipe.
         */
        public final InputKey<Block> STRIPPED_LOG;

        /**
         * The sound type of the shelf; it defaults to SoundType.SHELF and replaces the material's
         * SOUND value.
         */
        public final InputKey<SoundType> SOUND_TYPE;
        /**
         * The loot dropped by the shelf, by default the shelf itself.
         */
        public final InputKey<LootOutputTrait> LOOT;


        /**
         * The recipe of the shelf, by default built from {@link #STRIPPED_LOG}.
         */
        public final InputKey<RecipeOutputTrait> RECIPE;
        /** The burn rate of the shelf. */
        private final KindSupport.Fire fire;

        private ShelfKind(
                InputKey<Block> base,
                InputKey<Block> strippedLog,
                InputKey<SoundType> sound,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // The list omits SOUND because the sound comes from SOUND_TYPE, and it omits FAMILY
            // because the shelf tags do not depend on family.
            super(
                    LibWoverSets.C,
                    "functional/shelf",
                    CATEGORY,
                    ShelfBlock::new,
                    KindSupport.inputs(fire, base, strippedLog, sound, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.MAP_COLOR
                    )
            );
            this.BASE = base;
            this.STRIPPED_LOG = strippedLog;
            this.SOUND_TYPE = sound;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        /**
         * Unlike every other kind here, the fire default is null rather than a DefaultFuelTicks
         * constant.
         */
        static ShelfKind create() {
            return new ShelfKind(
                    required("functional/shelf/base"),
                    KindSupport.optionalBlock("functional/shelf/stripped_log"),
                    InputKey.optional(LibWoverSets.C, "functional/shelf/sound", SoundType.class, WoverCodecs.SOUND_TYPE, SoundType.SHELF),
                    KindSupport.loot("functional/shelf"),
                    KindSupport.recipe("functional/shelf"),
                    KindSupport.Fire.of("functional/shelf", null)
            );
        }

        public void resolve(ResolveContext ctx) {
            Block base = ctx.input(BASE);
            TagsTrait.Builder tags = TagsTrait.builder();
            // KindSupport.physical is called directly rather than through common, so the sound
            // comes from the SOUND_TYPE input.
            KindSupport.physical(ctx, ctx.value(MaterialValues.STRENGTH), ctx.input(SOUND_TYPE), MaterialValues.MAP_COLOR, false, tags);
            KindSupport.noOcclusion(ctx);
            // The wooden shelf tags are added on block and item for every material, without a
            // family check.
            tags.block(BlockTags.WOODEN_SHELVES).item(ItemTags.WOODEN_SHELVES);

            ctx.addTrait(new ValidBlockEntityTrait(BlockEntityTypes.SHELF));

            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            ctx.addTrait(new ModelOutputTrait(ModelTraitLibrary.shelf(() -> base)));
            // STRIPPED_LOG is optional and used only here. Its lookup is deferred in the supplier,
            // the same way barrels defer BASE and SLAB.
            KindSupport.recipe(ctx, RECIPE, () -> new RecipeOutputTrait(RecipeTraitLibrary.shelf(RecipeMaterial.of(KindSupport.requireBlock(this, ctx, STRIPPED_LOG)))));

            fire.apply(ctx);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Models chiseled bookshelves. Strength and sound come from the kind's own inputs, and the
     * base and slab are used only for the default recipe.
     */
    public static final class ChiseledBookshelfKind extends Kind {

        /**
         * The material used in the chiseled bookshelf recipe.
         */
        public final InputKey<Block> BASE;
        /**
         * The slab used in the chiseled bookshelf recipe.
         */
        public final InputKey<Block> SLAB;

        /**
         * The strength of the chiseled bookshelf; it defaults to Strength(1.5f, 1.5f) and replaces
         * the material's STRENGTH value.
         */
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;

        /**
         * The sound type of the chiseled bookshelf; it defaults to SoundType.CHISELED_BOOKSHELF.
         */
        public final InputKey<SoundType> SOUND_TYPE;
        /**
         * The loot dropped by the chiseled bookshelf, by default the block itself when mined with silk touch.
         */
        public final InputKey<LootOutputTrait> LOOT;


        /**
         * The recipe of the chiseled bookshelf, by default built from {@link #BASE} and {@link #SLAB}.
         */
        public final InputKey<RecipeOutputTrait> RECIPE;
        /** The burn rate of the chiseled bookshelf, by default the rate of logs. */
        private final KindSupport.Fire fire;

        private ChiseledBookshelfKind(
                InputKey<Block> base,
                InputKey<Block> slab,
                InputKey<MaterialValues.Strength> strength,
                InputKey<SoundType> sound,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // Only MAP_COLOR is listed, because strength and sound both come from this kind's
            // inputs.
            super(
                    LibWoverSets.C,
                    "functional/chiseled_bookshelf",
                    CATEGORY,
                    ChiseledBookShelfBlock::new,
                    KindSupport.inputs(fire, base, slab, strength, sound, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.MAP_COLOR
                    )
            );
            this.BASE = base;
            this.SLAB = slab;
            this.STRENGTH_VALUE = strength;
            this.SOUND_TYPE = sound;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static ChiseledBookshelfKind create() {
            return new ChiseledBookshelfKind(
                    KindSupport.optionalBlock("functional/chiseled_bookshelf/base"),
                    KindSupport.optionalBlock("functional/chiseled_bookshelf/slab"),
                    InputKey.optional(LibWoverSets.C, "functional/chiseled_bookshelf/strength", MaterialValues.Strength.class, MaterialValues.Strength.CODEC, new MaterialValues.Strength(1.5f, 1.5f)),
                    InputKey.optional(LibWoverSets.C, "functional/chiseled_bookshelf/sound", SoundType.class, WoverCodecs.SOUND_TYPE, SoundType.CHISELED_BOOKSHELF),
                    KindSupport.loot("functional/chiseled_bookshelf"),
                    KindSupport.recipe("functional/chiseled_bookshelf"),
                    KindSupport.Fire.of("functional/chiseled_bookshelf", DefaultFuelTicks.LOGS)
            );
        }

        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            // Both strength and sound come from inputs, so the material supplies only the map
            // color. Apart from whatever physical adds itself, resolve adds no tags for this kind.
            KindSupport.physical(ctx, ctx.input(STRENGTH_VALUE), ctx.input(SOUND_TYPE), MaterialValues.MAP_COLOR, false, tags);

            ctx.addTrait(new ValidBlockEntityTrait(BlockEntityTypes.CHISELED_BOOKSHELF));

            // The default loot is silkTouchSelf, not the dropSelf default used by shelves and
            // crafting tables.
            KindSupport.loot(ctx, LOOT, LootOutputTrait.silkTouchSelf());
            ctx.addTrait(new ModelOutputTrait(ModelTraitLibrary.chiseledBookshelf()));
            // Base and slab are read only inside the supplier through requireBlock, since both
            // keys are optional.
            KindSupport.recipe(ctx, RECIPE, () -> new RecipeOutputTrait(RecipeTraitLibrary.chiseledBookshelf(RecipeMaterial.of(KindSupport.requireBlock(this, ctx, BASE)), RecipeMaterial.of(KindSupport.requireBlock(this, ctx, SLAB)))));

            fire.apply(ctx);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Models plain bookshelves. It has no block entity and uses the plain Block class, and it
     * marks the block as a magic source.
     */
    public static final class BookshelfKind extends Kind {

        /**
         * The material the bookshelf is made from; used for its model and recipe.
         */
        public final InputKey<Block> BASE;


        /**
         * The loot dropped by the bookshelf.
         */
        public final InputKey<LootOutputTrait> LOOT;


        /**
         * The recipe of the bookshelf, by default built from {@link #BASE}.
         */
        public final InputKey<RecipeOutputTrait> RECIPE;
        /** The burn rate of the bookshelf, by default the rate of logs. */
        private final KindSupport.Fire fire;

        private BookshelfKind(
                InputKey<Block> base,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // Block::new builds a plain block with no behaviour of its own.
            super(
                    LibWoverSets.C,
                    "functional/bookshelf",
                    CATEGORY,
                    Block::new,
                    KindSupport.inputs(fire, base, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR
                    )
            );
            this.BASE = base;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static BookshelfKind create() {
            return new BookshelfKind(
                    required("functional/bookshelf/base"),
                    KindSupport.loot("functional/bookshelf"),
                    KindSupport.recipe("functional/bookshelf"),
                    KindSupport.Fire.of("functional/bookshelf", DefaultFuelTicks.LOGS)
            );
        }

        public void resolve(ResolveContext ctx) {
            Block base = ctx.input(BASE);
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            // Only block tags are added here, with no item tags. The two tags are the common
            // bookshelf tag and the vanilla tag for blocks that provide enchanting power.
            tags.block(CommonBlockTags.BOOKSHELVES, BlockTags.ENCHANTMENT_POWER_PROVIDER);

            // Adds the MAGIC_SOURCE flag trait to the block.
            ctx.addTrait(Flags.MAGIC_SOURCE.trait());

            // The default loot is dropBookshelf, a default specific to this kind.
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropBookshelf());
            ctx.addTrait(new ModelOutputTrait(ModelTraitLibrary.bookshelf(() -> base)));
            KindSupport.recipe(ctx, RECIPE, new RecipeOutputTrait(RecipeTraitLibrary.bookshelf(RecipeMaterial.of(base))));

            fire.apply(ctx);
            ctx.addTrait(tags.build());
        }
    }


    /**
     * Models crafting tables of one material.
     */
    public static final class CraftingTableKind extends Kind {
        /** The material the crafting table is made from, e.g. {@literal minecraft:crimson_planks}. */
        public final InputKey<Block> BASE;

        /** The loot dropped by the crafting table, by default the table itself. */
        public final InputKey<LootOutputTrait> LOOT;

        /** The crafting recipe of the crafting table, by default built from {@link #BASE}. */
        public final InputKey<RecipeOutputTrait> RECIPE;

        /** The burn rate of the crafting table, by default the rate of logs. */
        private final KindSupport.Fire fire;

        private CraftingTableKind(
                InputKey<Block> base,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // CraftingTableBlock::new is passed directly as the factory, and no block entity trait
            // is added in resolve.
            super(
                    LibWoverSets.C,
                    "functional/crafting_table",
                    CATEGORY,
                    CraftingTableBlock::new,
                    KindSupport.inputs(fire, base, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR
                    )
            );
            this.BASE = base;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static CraftingTableKind create() {
            return new CraftingTableKind(
                    required("functional/crafting_table/base"),
                    KindSupport.loot("functional/crafting_table"),
                    KindSupport.recipe("functional/crafting_table"),
                    KindSupport.Fire.of("functional/crafting_table", DefaultFuelTicks.LOGS)
            );
        }

        public void resolve(ResolveContext ctx) {
            Block base = ctx.input(BASE);
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            // Adds the common workbench tags on both block and item, for every material.
            tags.block(CommonBlockTags.WORKBENCHES).item(CommonItemTags.WORKBENCHES);

            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            ctx.addTrait(new ModelOutputTrait(ModelTraitLibrary.craftingTable(() -> base)));
            // The base is required and read up front, so the default recipe is built eagerly, the
            // same way chests build theirs.
            KindSupport.recipe(ctx, RECIPE, new RecipeOutputTrait(RecipeTraitLibrary.craftingTable(RecipeMaterial.of(base))));

            fire.apply(ctx);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Models composters. The material supplies physics and family, and an optional slab feeds the
     * default recipe.
     */
    public static final class ComposterKind extends Kind {
        /** The slab used in the composter recipe. */
        public final InputKey<Block> SLAB;

        /** The loot dropped by the composter. */
        public final InputKey<LootOutputTrait> LOOT;

        /** The crafting recipe of the composter, by default built from {@link #SLAB}. */
        public final InputKey<RecipeOutputTrait> RECIPE;

        /** The burn rate of the composter, by default the rate of logs. */
        private final KindSupport.Fire fire;

        private ComposterKind(InputKey<Block> slab, InputKey<LootOutputTrait> loot, InputKey<RecipeOutputTrait> recipe, KindSupport.Fire fire) {
            super(
                    LibWoverSets.C,
                    "functional/composter",
                    CATEGORY,
                    ComposterBlock::new,
                    KindSupport.inputs(fire, slab, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY
                    )
            );
            this.SLAB = slab;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static ComposterKind create() {
            return new ComposterKind(
                    KindSupport.optionalBlock("functional/composter/slab"),
                    KindSupport.loot("functional/composter"),
                    KindSupport.recipe("functional/composter"),
                    KindSupport.Fire.of("functional/composter", DefaultFuelTicks.LOGS)
            );
        }

        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            // The composter tags are added on the block only, never on the item. The wooden
            // variant is added only when the material's family is WOOD.
            tags.block(CommonBlockTags.COMPOSTER);
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.WOOD) {
                tags.block(CommonBlockTags.WOODEN_COMPOSTER);
            }

            // The default loot is dropComposter, a default specific to this kind.
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropComposter());
            ctx.addTrait(new ModelOutputTrait(ModelTraitLibrary.composter()));
            // The slab is optional, so its lookup is deferred into the supplier.
            KindSupport.recipe(ctx, RECIPE, () -> new RecipeOutputTrait(RecipeTraitLibrary.composter(RecipeMaterial.of(KindSupport.requireBlock(this, ctx, SLAB)))));

            fire.apply(ctx);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Models the standing sign, wall sign and sign item of one wood type. The standing sign is the main block, the wall
     * sign its {@link Role#WALL wall} role, and both share one item.
     */
    public static final class SignKind extends Kind {

        /**
         * The material the sign is made from; used for its model and recipe.
         */
        public final InputKey<Block> BASE;

        /**
         * Supplier of the wall variant's block, used by the standing sign's model. Its default
         * throws when called, so the supplier is only passed along here and never called during
         * resolve.
         */
        public final InputKey<Supplier> WALL_BLOCK;


        /**
         * Selects which role this definition builds. It defaults to MAIN, and the block factory
         * and resolve both test it only against WALL.
         */
        public final InputKey<Role> ROLE;

        /**
         * The strength of the sign.
         */
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;

        /**
         * The loot dropped by the sign, by default the sign itself.
         */
        public final InputKey<LootOutputTrait> LOOT;


        /**
         * The recipe of the sign, by default built from {@link #BASE}.
         */
        public final InputKey<RecipeOutputTrait> RECIPE;
        /** The burn rate of the sign. */
        private final KindSupport.Fire fire;

        private SignKind(
                InputKey<Block> base,
                InputKey<Supplier> wallBlock,
                InputKey<Role> role,
                InputKey<MaterialValues.Strength> strength,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // The factory builds a WallSignBlock for the WALL role and a StandingSignBlock for any
            // other role. Both blocks take the wood type from the material.
            super(
                    LibWoverSets.C,
                    "functional/sign",
                    CATEGORY,
                    (BlockCreator) (properties, ctx) -> ctx.input(role) == Role.WALL
                                         ? new WallSignBlock(ctx.value(MaterialValues.WOOD_TYPE), properties)
                                         : new StandingSignBlock(ctx.value(MaterialValues.WOOD_TYPE), properties),
                    KindSupport.inputs(fire, base, wallBlock, role, strength, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.WOOD_TYPE
                    )
            );
            this.BASE = base;
            this.WALL_BLOCK = wallBlock;
            this.ROLE = role;
            this.STRENGTH_VALUE = strength;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        /**
         * The sign strength defaults to Strength(1.0f, 1.0f), and the burn rate defaults to
         * DefaultFuelTicks.BASE rather than LOGS.
         */
        static SignKind create() {
            return new SignKind(
                    required("functional/sign/base"),
                    wallBlock("functional/sign/wall_block"),
                    InputKey.optional(LibWoverSets.C, "functional/sign/role", Role.class, Role.CODEC, Role.MAIN),
                    InputKey.optional(LibWoverSets.C, "functional/sign/strength", MaterialValues.Strength.class, MaterialValues.Strength.CODEC, new MaterialValues.Strength(1.0f, 1.0f)),
                    KindSupport.loot("functional/sign"),
                    KindSupport.recipe("functional/sign"),
                    KindSupport.Fire.of("functional/sign", DefaultFuelTicks.BASE)
            );
        }

        /**
         * Returns this kind's role key in a present Optional, so code holding the kind can find
         * it.
         */
        public Optional<InputKey<Role>> roleInput() {
            return Optional.of(ROLE);
        }

        /**
         * Returns this kind's wall block key in a present Optional, in the same way as the role
         * key.
         */
        public Optional<InputKey<Supplier>> wallBlockInput() {
            return Optional.of(WALL_BLOCK);
        }

        @Override
        public String roleName(Role role, String mainName) {
            if (role == Role.WALL && mainName.endsWith("_sign")) {
                // Example: for "oak_sign" (length 8) the substring keeps the first 4 characters,
                // "oak_", and appends "wall_sign", giving "oak_wall_sign". Other roles, and names
                // not ending in "_sign", fall through to the default naming.
                return mainName.substring(0, mainName.length() - "sign".length()) + "wall_sign";
            }
            return super.roleName(role, mainName);
        }

        /**
         * The one item places either block. Direction.DOWN is passed as the attachment direction,
         * as vanilla uses for standing signs, and the props go through signProperties.
         */
        public BlockItem createItem(Block block, @Nullable Block wallBlock, Item.Properties props) {
            return new StandingAndWallBlockItem(block, wallBlock, Direction.DOWN, signProperties(props));
        }

        @Override
        public Set<Role> roles() {
            // Declares three roles: the standing block, its wall variant and the shared item.
            return Set.of(Role.MAIN, Role.WALL, Role.ITEM);
        }

        public void resolve(ResolveContext ctx) {
            // Any role other than WALL, including the default MAIN, takes the standing path. This
            // matches the factory's choice of block class.
            boolean isWallSign = ctx.input(ROLE) == Role.WALL;
            Block base = ctx.input(BASE);
            TagsTrait.Builder tags = TagsTrait.builder();
            // Strength comes from the sign's own input, while sound and map color come from the
            // material.
            KindSupport.physical(ctx, ctx.input(STRENGTH_VALUE), ctx.value(MaterialValues.SOUND), MaterialValues.MAP_COLOR, false, tags);
            // Both sign variants are forced solid and made non-colliding, matching how vanilla
            // configures signs.
            KindSupport.forceSolidOn(ctx);
            KindSupport.noCollision(ctx);
            // Each variant gets exactly one of the two vanilla sign tags, chosen by role.
            tags.block(isWallSign ? BlockTags.WALL_SIGNS : BlockTags.STANDING_SIGNS);

            // Both variants use the vanilla sign block entity type.
            ctx.addTrait(new ValidBlockEntityTrait(BlockEntityTypes.SIGN));

            // Only the standing sign emits loot, model and recipe. The wall variant gets physics,
            // tags, the block entity and fire, but none of these outputs.
            if (!isWallSign) {
                // The supplier is passed into the model trait without being called, so the
                // throwing default is not triggered here.
                Supplier<Block> wallBlock = ctx.input(WALL_BLOCK);
                KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
                ctx.addTrait(new ModelOutputTrait(ModelTraitLibrary.sign(() -> base, wallBlock)));
                KindSupport.recipe(ctx, RECIPE, new RecipeOutputTrait(RecipeTraitLibrary.sign(RecipeMaterial.of(base))));
            }

            // Fire applies to both roles, so the wall variant burns the same way as the standing
            // sign.
            fire.apply(ctx);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Models the hanging sign, wall hanging sign and sign item of one wood type, built like
     * {@link SignKind standing signs}.
     */
    public static final class HangingSignKind extends Kind {

        /**
         * The stripped log the hanging sign is made from; used for its model and recipe.
         */
        public final InputKey<Block> STRIPPED_LOG;

        /**
         * Supplier of the wall hanging sign block; it follows the same deferred-call rule as
         * SignKind.WALL_BLOCK.
         */
        public final InputKey<Supplier> WALL_BLOCK;

        /**
         * Selects the role; it defaults to MAIN, and only WALL changes the block class, the tags
         * and the outputs.
         */
        public final InputKey<Role> ROLE;

        /**
         * The strength of the hanging sign.
         */
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;

        /**
         * The loot dropped by the hanging sign, by default the sign itself.
         */
        public final InputKey<LootOutputTrait> LOOT;

        /**
         * The recipe of the hanging sign, by default built from {@link #STRIPPED_LOG}.
         */
        public final InputKey<RecipeOutputTrait> RECIPE;
        /** The burn rate of the hanging sign. */
        private final KindSupport.Fire fire;

        private HangingSignKind(
                InputKey<Block> strippedLog,
                InputKey<Supplier> wallBlock,
                InputKey<Role> role,
                InputKey<MaterialValues.Strength> strength,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // The factory builds a WallHangingSignBlock for WALL and a CeilingHangingSignBlock for
            // any other role, using the material's wood type.
            super(
                    LibWoverSets.C,
                    "functional/hanging_sign",
                    CATEGORY,
                    (BlockCreator) (properties, ctx) -> ctx.input(role) == Role.WALL
                                         ? new WallHangingSignBlock(ctx.value(MaterialValues.WOOD_TYPE), properties)
                                         : new CeilingHangingSignBlock(ctx.value(MaterialValues.WOOD_TYPE), properties),
                    KindSupport.inputs(fire, strippedLog, wallBlock, role, strength, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.WOOD_TYPE
                    )
            );
            this.STRIPPED_LOG = strippedLog;
            this.WALL_BLOCK = wallBlock;
            this.ROLE = role;
            this.STRENGTH_VALUE = strength;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        /**
         * The stripped log is required and serves both the model and the recipe. The burn rate
         * defaults to DefaultFuelTicks.QUADRUPEL.
         */
        static HangingSignKind create() {
            return new HangingSignKind(
                    required("functional/hanging_sign/stripped_log"),
                    wallBlock("functional/hanging_sign/wall_block"),
                    InputKey.optional(LibWoverSets.C, "functional/hanging_sign/role", Role.class, Role.CODEC, Role.MAIN),
                    InputKey.optional(LibWoverSets.C, "functional/hanging_sign/strength", MaterialValues.Strength.class, MaterialValues.Strength.CODEC, new MaterialValues.Strength(1.0f, 1.0f)),
                    KindSupport.loot("functional/hanging_sign"),
                    KindSupport.recipe("functional/hanging_sign"),
                    KindSupport.Fire.of("functional/hanging_sign", DefaultFuelTicks.QUADRUPEL)
            );
        }

        public Optional<InputKey<Role>> roleInput() {
            return Optional.of(ROLE);
        }

        public Optional<InputKey<Supplier>> wallBlockInput() {
            return Optional.of(WALL_BLOCK);
        }

        @Override
        public String roleName(Role role, String mainName) {
            if (role == Role.WALL && mainName.endsWith("_hanging_sign")) {
                // For a name ending in "_hanging_sign" this cuts the trailing "hanging_sign" and
                // appends "wall_hanging_sign", so "oak_hanging_sign" becomes "oak_wall_hanging_sign".
                // Any other name falls through to the default naming.
                return mainName.substring(0, mainName.length() - "hanging_sign".length()) + "wall_hanging_sign";
            }
            return super.roleName(role, mainName);
        }

        public BlockItem createItem(Block block, @Nullable Block wallBlock, Item.Properties props) {
            // HangingSignItem receives the ceiling block and the nullable wall block, with the
            // same sign item properties as standing signs.
            return new HangingSignItem(block, wallBlock, signProperties(props));
        }

        @Override
        public Set<Role> roles() {
            return Set.of(Role.MAIN, Role.WALL, Role.ITEM);
        }

        public void resolve(ResolveContext ctx) {
            // As with standing signs, every role except WALL is treated as the ceiling variant.
            boolean isWallHangingSign = ctx.input(ROLE) == Role.WALL;
            Block log = ctx.input(STRIPPED_LOG);
            TagsTrait.Builder tags = TagsTrait.builder();
            KindSupport.physical(ctx, ctx.input(STRENGTH_VALUE), ctx.value(MaterialValues.SOUND), MaterialValues.MAP_COLOR, false, tags);
            KindSupport.forceSolidOn(ctx);
            KindSupport.noCollision(ctx);
            // The ceiling variant gets the ceiling hanging sign tag, and the wall variant gets the
            // wall hanging sign tag.
            tags.block(isWallHangingSign ? BlockTags.WALL_HANGING_SIGNS : BlockTags.CEILING_HANGING_SIGNS);

            ctx.addTrait(new ValidBlockEntityTrait(BlockEntityTypes.HANGING_SIGN));

            // Loot, model and recipe are emitted only by the ceiling variant. The model receives
            // the captured log and the unresolved wall block supplier.
            if (!isWallHangingSign) {
                Supplier<Block> wallBlock = ctx.input(WALL_BLOCK);
                KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
                ctx.addTrait(new ModelOutputTrait(ModelTraitLibrary.hangingSign(() -> log, wallBlock)));
                KindSupport.recipe(ctx, RECIPE, new RecipeOutputTrait(RecipeTraitLibrary.hangingSign(RecipeMaterial.of(log))));
            }
            // Fire and the collected tags are applied for both roles, after the role-specific
            // outputs.
            fire.apply(ctx);
            ctx.addTrait(tags.build());
        }
    }
}
