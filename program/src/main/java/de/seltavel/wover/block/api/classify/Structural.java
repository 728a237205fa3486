/*
 * Turns a material plus a finish into block traits for the structural category. Each kind is a
 * single Kind subclass instance, built once in a static field by its create() factory, which
 * declares its input keys under a "structural/<kind>" path. During resolve a kind reads material
 * values and its own inputs from the ResolveContext and adds traits in a fixed order: physical,
 * loot, model, recipe, glass handling and fire. The last trait is always the tags, collected in
 * one builder throughout the method. Model inputs share a sentinel default that is compared by
 * identity to tell an unset model from a stated one. Recipes that need optional inputs are wrapped
 * in suppliers, so requireBlock or requireItem runs only when the supplier is called.
 */
package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.api.model.BlockModel;
import de.seltavel.wover.block.api.model.ModelTraitLibrary;
import de.seltavel.wover.block.api.structural.FacingCubeBlock;
import de.seltavel.wover.block.impl.classify.ArchetypeTrait;
import de.seltavel.wover.block.impl.classify.KindSupport;
import de.seltavel.wover.block.impl.classify.LootOutputTrait;
import de.seltavel.wover.block.impl.classify.ModelOutputTrait;
import de.seltavel.wover.block.impl.classify.RecipeOutputTrait;
import de.seltavel.wover.block.impl.classify.TagsTrait;
import de.seltavel.wover.block.impl.classify.VanillaTags;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.recipe.api.RecipeMaterial;
import de.seltavel.wover.recipe.api.RecipeTraitLibrary;

import java.util.function.Supplier;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.WaterloggedTransparentBlock;
import net.minecraft.world.level.material.PushReaction;

import org.jetbrains.annotations.Nullable;

/**
 * Structural building blocks. Each kind is a {@link Kind} with its own inputs
 * plus the model, loot and recipe inputs. Shared physical values
 * ({@code strength}, {@code sound}, {@code map-color}, {@code archetype},
 * {@code family}) come from the material and are therefore <em>not</em> declared
 * here.
 */
public final class Structural {
    /**
     * The friction a structural block has when the material states no other value. It is
     * registered below as the category default and compared in CubeKind.resolve, which writes a
     * friction property only when the material's value differs from it. For example, a material
     * friction of 0.98 is written to the block properties, while 0.6 is skipped.
     */
    private static final float DEFAULT_FRICTION = 0.6F;

    /** Structural categories group under the fixed {@code structural} key. */
    public static final Category CATEGORY = Category.register(LibWoverSets.C, "structural")
            .value(MaterialValues.FRICTION, DEFAULT_FRICTION)
            .value(MaterialValues.SEE_THROUGH, false)
            .register();

    /** Sentinel default of the model inputs; stands for the Kind's own model and is never read. */
    private static final Supplier OWN_MODEL = () -> {
        throw new IllegalStateException("The own model of a Kind is never read");
    };

    /** Default model of the cube kind; compared by identity to tell an unset model apart. */
    private static final Supplier DEFAULT_CUBE_MODEL = ModelTraitLibrary::cube;

    /**
     * Each kind is a singleton built by its own create() factory during class initialisation. All
     * of them depend on CATEGORY, OWN_MODEL and DEFAULT_CUBE_MODEL being set first, which is why
     * those fields come earlier in the class.
     */
    public static final CubeKind CUBE = CubeKind.create();
    public static final PillarKind PILLAR = PillarKind.create();
    public static final BarkKind BARK = BarkKind.create();
    public static final StairsKind STAIRS = StairsKind.create();
    public static final SlabKind SLAB = SlabKind.create();
    public static final WallKind WALL = WallKind.create();
    public static final FenceKind FENCE = FenceKind.create();
    public static final FenceGateKind FENCE_GATE = FenceGateKind.create();
    public static final DoorKind DOOR = DoorKind.create();
    public static final TrapdoorKind TRAPDOOR = TrapdoorKind.create();
    public static final BarsKind BARS = BarsKind.create();
    public static final ChainKind CHAIN = ChainKind.create();
    public static final LadderKind LADDER = LadderKind.create();
    public static final PaneKind PANE = PaneKind.create();
    public static final LayerKind LAYER = LayerKind.create();
    public static final GrateKind GRATE = GrateKind.create();
    public static final PathKind PATH = PathKind.create();
    public static final StalactiteKind STALACTITE = StalactiteKind.create();
    public static final FacingKind FACING = FacingKind.create();

    /**
     * The class holds only static kinds and helpers and is not meant to be instantiated.
     */
    private Structural() {
    }

    /**
     * Declares a required block input in the shared set, decoded with the block codec. Stairs,
     * slab, wall, fence and gate use it for their base, and path uses it for its source; their
     * resolve methods read these inputs with ctx.input and no further check.
     */
    private static InputKey<Block> required(String path) {
        return InputKey.required(LibWoverSets.C, path, Block.class, WoverCodecs.BLOCK);
    }

    /** The standard model input of a Kind; the default sentinel means "the Kind's own model". */
    private static InputKey<Supplier> model(String kindPath) {
        // Appends "/model" to the kind path, so model("structural/stairs") yields the key
        // "structural/stairs/model". The key's default is OWN_MODEL, which lets the resolve-time
        // overload detect an unset model by identity.
        return InputKey.optional(LibWoverSets.C, kindPath + "/model", Supplier.class, InputCodecs.MODEL, OWN_MODEL);
    }

    /** Attaches the model the {@code model} input resolves to, or the Kind's own model when not overridden. */
    private static void model(
            ResolveContext ctx, InputKey<Supplier> key, @Nullable Supplier<BlockModel> own
    ) {
        // The test is identity, not equals: only the exact OWN_MODEL object counts as unset. A
        // stated supplier is called and its result cast to BlockModel, so a stated value that
        // yields a non-BlockModel object fails here with a ClassCastException.
        Supplier stated = ctx.input(key);
        if (stated != OWN_MODEL) {
            // The stated model wins over the kind's own model in every kind that uses this helper.
            ctx.addTrait(new ModelOutputTrait((BlockModel) stated.get()));
        } else if (own != null) {
            // The own model is built only in this branch, so lambdas passed by pillar, bark and
            // the base-driven kinds read their extra inputs only when no model was stated. When
            // own is null, as for pane, layer and grate, nothing is added and the block has no
            // model trait.
            ctx.addTrait(new ModelOutputTrait(own.get()));
        }
    }

    /** Strength, sound and map color — the physical traits shared by most kinds. */
    private static void common(ResolveContext ctx, TagsTrait.Builder tags) {
        // Strength and sound are read as values from the material, while the map colour is passed
        // as the key itself. The tags builder is handed on, so physical can add tags before
        // resolve builds them. The false flag matches what most kinds pass; chain and grate call
        // physical directly with true.
        KindSupport.physical(
                ctx,
                ctx.value(MaterialValues.STRENGTH),
                ctx.value(MaterialValues.SOUND),
                MaterialValues.MAP_COLOR,
                false,
                tags
        );
    }

    // region Kinds

    /** A full block; polymorphic on family (wood / ice / glass). */
    public static final class CubeKind extends Kind {
        /**
         * Public input keys of this single instance, filled once by create(). The resolve method
         * reads each of them through ctx.input.
         */
        public final InputKey<Block> SOURCE;
        public final InputKey<TagKey> LOGS_ITEM_TAG;
        public final InputKey<Boolean> CONDUCTS_REDSTONE;
        public final InputKey<Block> DROP;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        /**
         * Fire and fuel behaviour created by KindSupport.Fire.of with the log fuel default. It is
         * passed first to KindSupport.inputs and is applied near the end of resolve, after loot,
         * model and recipe.
         */
        private final KindSupport.Fire fire;

        private CubeKind(
                InputKey<Block> source,
                InputKey<TagKey> logsItemTag,
                InputKey<Boolean> conductsRedstone,
                InputKey<Block> drop,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // The super call passes the set, the kind path, the category, plain Block as the block
            // factory, the fire object with every input key, and the material values this kind
            // reads. Every material value that resolve reads through ctx.value appears in this
            // list.
            super(LibWoverSets.C,
                    "structural/cube",
                    CATEGORY,
                    Block::new,
                    KindSupport.inputs(fire, source, logsItemTag, conductsRedstone, drop, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.ARCHETYPE,
                            MaterialValues.FAMILY,
                            MaterialValues.FRICTION,
                            MaterialValues.SEE_THROUGH
                    )
            );
            this.SOURCE = source;
            this.LOGS_ITEM_TAG = logsItemTag;
            this.CONDUCTS_REDSTONE = conductsRedstone;
            this.DROP = drop;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        /**
         * The cube's model key is built inline with DEFAULT_CUBE_MODEL as default instead of going
         * through model(String). This is why resolve compares it with DEFAULT_CUBE_MODEL rather
         * than OWN_MODEL. The logs item tag defaults to ItemTags.LOGS and conducts_redstone
         * defaults to false.
         */
        static CubeKind create() {
            return new CubeKind(
                    KindSupport.optionalBlock("structural/cube/source"),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/cube/logs_item_tag",
                            TagKey.class,
                            InputCodecs.ITEM_TAG,
                            ItemTags.LOGS
                    ),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/cube/conducts_redstone",
                            Boolean.class,
                            Codec.BOOL,
                            false
                    ),
                    KindSupport.optionalBlock("structural/cube/drop"),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/cube/model",
                            Supplier.class,
                            InputCodecs.MODEL,
                            DEFAULT_CUBE_MODEL
                    ),
                    KindSupport.loot("structural/cube"),
                    KindSupport.recipe("structural/cube"),
                    KindSupport.Fire.of("structural/cube", DefaultFuelTicks.LOGS)
            );
        }

        @Override
        public String slotName(MaterialInstance material, @Nullable Finish finish) {
            // Only an unfinished wood cube gets the slot name "planks". Any finish, or any other
            // family, gives the empty string; for example, a wood cube with Finish.BRICKS gets "".
            // The same condition selects the planks branch in resolve.
            return finish == null && material.get(MaterialValues.FAMILY) == MaterialValues.Family.WOOD ? "planks" : "";
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // An absent finish becomes null. The checks below rely on this null to choose the
            // planks branch or the no-recipe branch.
            Finish finish = ctx.finish().orElse(null);
            TagsTrait.Builder tags = TagsTrait.builder();
            // This is the same physical call that common() makes, written out here.
            KindSupport.physical(
                    ctx,
                    ctx.value(MaterialValues.STRENGTH),
                    ctx.value(MaterialValues.SOUND),
                    MaterialValues.MAP_COLOR,
                    false,
                    tags
            );
            // The archetype comes from the material. Among these kinds, only cube, pillar, bark
            // and facing add an ArchetypeTrait.
            ctx.addTrait(new ArchetypeTrait(ctx.value(MaterialValues.ARCHETYPE)));
            // The float is compared exactly with the constant. When the material keeps the 0.6
            // default, the block properties get no friction entry at all.
            float friction = ctx.value(MaterialValues.FRICTION);
            if (friction != DEFAULT_FRICTION) {
                ctx.properties().write("friction", p -> p.friction(friction));
            }

            // See-through ice needs both conditions, so opaque ice keeps its occlusion and spawn
            // behaviour. FAMILY holds a single value, so this branch and the glass branch below
            // never both run.
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.ICE && ctx.value(MaterialValues.SEE_THROUGH)) {
                KindSupport.noOcclusion(ctx);
                KindSupport.polarBearValidSpawn(ctx);
                KindSupport.neverRedstoneConductor(ctx);
            }
            // Glass cubes drop themselves only with silk touch, and they turn off spawning,
            // suffocation and view blocking.
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.noOcclusion(ctx);
                KindSupport.neverValidSpawn(ctx);
                KindSupport.neverSuffocating(ctx);
                KindSupport.neverViewBlocking(ctx);
                // This is the only place the conducts_redstone input is read. With its default of
                // false, glass cubes never conduct redstone; stating true keeps the default
                // conduction.
                if (!ctx.input(CONDUCTS_REDSTONE)) {
                    KindSupport.neverRedstoneConductor(ctx);
                }
                // The loot call for glass ignores the DROP input, so a stated drop has no effect
                // on glass cubes.
                KindSupport.loot(ctx, LOOT, LootOutputTrait.silkTouchSelf());
            } else {
                // Air selects LootOutputTrait.dropSelf(). Any other stated block goes to
                // silkTouchOr(drop), so the cube drops itself with silk touch and that block
                // otherwise.
                Block drop = ctx.input(DROP);
                KindSupport.loot(
                        ctx,
                        LOOT,
                        drop == Blocks.AIR ? LootOutputTrait.dropSelf() : LootOutputTrait.silkTouchOr(drop)
                );
            }

            // This is the same condition as slotName's "planks" case. Only this branch adds the
            // planks tags, the recipe from the logs tag, and the fallback to the planks model.
            if (finish == null && ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.WOOD) {
                // planks: an unset model falls back to the planks model instead of the cube
                TagKey<Item> logs = ctx.input(LOGS_ITEM_TAG);
                // The logs item tag read just above is the only ingredient of the planks recipe. A
                // material whose logs carry a different tag gets a matching recipe only if
                // logs_item_tag states that tag.
                tags.block(BlockTags.PLANKS).item(ItemTags.PLANKS);
                // The identity test against DEFAULT_CUBE_MODEL decides the fallback: only the
                // untouched default is replaced by ModelTraitLibrary.planks().
                Supplier model = ctx.input(MODEL);
                ctx.addTrait(new ModelOutputTrait(
                        model == DEFAULT_CUBE_MODEL ? ModelTraitLibrary.planks() : (BlockModel) model.get()
                ));
                // The planks recipe is passed as a finished trait rather than a supplier, because
                // its only ingredient is the tag input and no required block has to be looked up.
                KindSupport.recipe(
                        ctx, RECIPE,
                        new RecipeOutputTrait(RecipeTraitLibrary.planks(RecipeMaterial.of(logs)))
                );
            } else {
                // Non-wood cubes, and finished cubes of any family, call the model input directly.
                // With no stated model, this runs ModelTraitLibrary.cube through
                // DEFAULT_CUBE_MODEL.
                ctx.addTrait(new ModelOutputTrait((BlockModel) ctx.input(MODEL).get()));
                if (finish != null) {
                    // The source block is looked up lazily: requireBlock runs only when one of the
                    // recipe suppliers below is called by KindSupport.recipe. Resolve therefore
                    // never touches SOURCE itself. Every finish shares this one supplier.
                    Supplier<RecipeMaterial> source = () -> RecipeMaterial.of(
                            KindSupport.requireBlock(this, ctx, SOURCE)
                    );
                    // Each finish picks its own recipe builder. Only bricks also join the stone
                    // brick block and item tags. A finish that is not bricks, cracked or mossy
                    // falls through to stonecutting from the source.
                    if (finish == Finish.BRICKS) {
                        tags.block(BlockTags.STONE_BRICKS).item(ItemTags.STONE_BRICKS);
                        KindSupport.recipe(
                                ctx, RECIPE,
                                () -> new RecipeOutputTrait(RecipeTraitLibrary.brickSource(source.get(), true))
                        );
                    } else if (finish == Finish.CRACKED) {
                        KindSupport.recipe(
                                ctx, RECIPE,
                                () -> new RecipeOutputTrait(RecipeTraitLibrary.crackedSource(source.get(), false))
                        );
                    } else if (finish == Finish.MOSSY) {
                        KindSupport.recipe(
                                ctx, RECIPE,
                                () -> new RecipeOutputTrait(RecipeTraitLibrary.mossySource(source.get()))
                        );
                    } else {
                        // This default catches every remaining finish value, so adding a new
                        // Finish constant gives it a stonecutting recipe unless a branch is added
                        // above.
                        KindSupport.recipe(
                                ctx, RECIPE,
                                () -> new RecipeOutputTrait(RecipeTraitLibrary.stoneCutSource(source.get()))
                        );
                    }
                } else {
                    // An unfinished non-wood cube gets a supplier that returns null, so there is
                    // no default recipe trait. The RECIPE input is still passed along with it.
                    KindSupport.recipe(ctx, RECIPE, () -> null);
                }
            }
            // Every kind applies fire after its loot, model, recipe and glass steps.
            fire.apply(ctx);

            // The tags trait is built last, so it holds every tags.block and tags.item call above
            // as well as whatever physical added to the builder.
            ctx.addTrait(tags.build());
        }
    }

    /** A log/pillar — a wood log, or a pillar from a {@code slab} + {@code base}. */
    public static final class PillarKind extends Kind {
        /**
         * SLAB and BASE feed the non-wood pillar recipe, and BARK feeds the log recipe. STRIPS_TO,
         * both texture inputs and both log tags are read only in the wood branch of resolve.
         */
        public final InputKey<Block> SLAB;
        public final InputKey<Block> BASE;
        public final InputKey<Block> BARK;
        public final InputKey<Block> STRIPS_TO;
        public final InputKey<Boolean> MIRRORED_TEXTURE;
        public final InputKey<String[]> ALTERNATIVE_TEXTURES;
        public final InputKey<TagKey> LOGS_BLOCK_TAG;
        public final InputKey<TagKey> LOGS_ITEM_TAG;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        /**
         * Same role as the cube's fire object, also defaulting to log fuel ticks.
         */
        private final KindSupport.Fire fire;

        private PillarKind(
                InputKey<Block> slab,
                InputKey<Block> base,
                InputKey<Block> bark,
                InputKey<Block> stripsTo,
                InputKey<Boolean> mirroredTexture,
                InputKey<String[]> alternativeTextures,
                InputKey<TagKey> logsBlockTag,
                InputKey<TagKey> logsItemTag,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // Logs and pillars both use RotatedPillarBlock. MAP_COLOR_2 is in the consumed list
            // because the wood branch passes it to physical.
            super(LibWoverSets.C,
                    "structural/pillar",
                    CATEGORY,
                    RotatedPillarBlock::new,
                    KindSupport.inputs(
                            fire,
                            slab,
                            base,
                            bark,
                            stripsTo,
                            mirroredTexture,
                            alternativeTextures,
                            logsBlockTag,
                            logsItemTag,
                            model,
                            loot,
                            recipe
                    ),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.MAP_COLOR_2,
                            MaterialValues.ARCHETYPE,
                            MaterialValues.FAMILY
                    )
            );
            this.SLAB = slab;
            this.BASE = base;
            this.BARK = bark;
            this.STRIPS_TO = stripsTo;
            this.MIRRORED_TEXTURE = mirroredTexture;
            this.ALTERNATIVE_TEXTURES = alternativeTextures;
            this.LOGS_BLOCK_TAG = logsBlockTag;
            this.LOGS_ITEM_TAG = logsItemTag;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        /**
         * Every block input here is optional. Which ones are needed depends on the family, and
         * requireBlock is reached only inside the matching recipe supplier: bark for logs, and
         * slab and base for pillars.
         */
        static PillarKind create() {
            return new PillarKind(
                    KindSupport.optionalBlock("structural/pillar/slab"),
                    KindSupport.optionalBlock("structural/pillar/base"),
                    KindSupport.optionalBlock("structural/pillar/bark"),
                    KindSupport.optionalBlock("structural/pillar/strips_to"),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/pillar/mirrored_texture",
                            Boolean.class,
                            Codec.BOOL,
                            false
                    ),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/pillar/alternative_textures",
                            String[].class,
                            InputCodecs.STRING_ARRAY,
                            new String[0]
                    ),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/pillar/logs_block_tag",
                            TagKey.class,
                            InputCodecs.BLOCK_TAG,
                            BlockTags.LOGS
                    ),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/pillar/logs_item_tag",
                            TagKey.class,
                            InputCodecs.ITEM_TAG,
                            ItemTags.LOGS
                    ),
                    model("structural/pillar"),
                    KindSupport.loot("structural/pillar"),
                    KindSupport.recipe("structural/pillar"),
                    KindSupport.Fire.of("structural/pillar", DefaultFuelTicks.LOGS)
            );
        }

        @Override
        public String slotName(MaterialInstance material, @Nullable Finish finish) {
            // Wood materials get the slot name "log" and every other family gets "pillar". Unlike
            // the cube, the finish plays no part.
            return material.get(MaterialValues.FAMILY) == MaterialValues.Family.WOOD ? "log" : "pillar";
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // This one flag drives the whole split. Wood becomes a log with log tags, optional
            // stripping and a recipe from bark; any other family becomes a pillar crafted from
            // slab and base.
            boolean log = ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.WOOD;
            TagsTrait.Builder tags = TagsTrait.builder();
            // Logs use the second map colour and pillars use the first, so a wood material can
            // give its logs a different map colour from its planks.
            KindSupport.physical(
                    ctx,
                    ctx.value(MaterialValues.STRENGTH),
                    ctx.value(MaterialValues.SOUND),
                    log ? MaterialValues.MAP_COLOR_2 : MaterialValues.MAP_COLOR,
                    false,
                    tags
            );
            // The archetype trait is added for both logs and pillars.
            ctx.addTrait(new ArchetypeTrait(ctx.value(MaterialValues.ARCHETYPE)));
            // Loot is the same for both branches, so it is set before the split.
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            if (log) {
                // Both the vanilla logs tags and the configured ones are added. With default
                // inputs, the configured tags are BlockTags.LOGS and ItemTags.LOGS again.
                tags.block(BlockTags.LOGS, ctx.input(LOGS_BLOCK_TAG)).item(ItemTags.LOGS, ctx.input(LOGS_ITEM_TAG));
                // FLAMMABLE is read from the material and decides only the logs-that-burn tag.
                if (ctx.value(MaterialValues.FLAMMABLE)) {
                    tags.block(VanillaTags.BLOCK_LOGS_THAT_BURN);
                }
                // The stripping target is optional. When it is not set, ifPresent skips the call
                // and no stripable flag trait is added.
                KindSupport.block(ctx, STRIPS_TO)
                        .ifPresent(stripped -> ctx.addTrait(Flags.STRIPABLE.with(stripped).trait()));
                // The own model lambda reads the mirrored texture flag and the alternative
                // textures only when no model was stated. With the defaults, these are false and
                // an empty array.
                model(
                        ctx,
                        MODEL,
                        () -> ModelTraitLibrary.log(ctx.input(MIRRORED_TEXTURE), ctx.input(ALTERNATIVE_TEXTURES))
                );
                // The log recipe uses the bark block as its ingredient. requireBlock for BARK runs
                // only when KindSupport.recipe calls the supplier.
                KindSupport.recipe(
                        ctx, RECIPE,
                        () -> new RecipeOutputTrait(
                                RecipeTraitLibrary.log(RecipeMaterial.of(KindSupport.requireBlock(this, ctx, BARK)))
                        )
                );
            } else {
                // Non-wood pillars use the library pillar model unless a model is stated.
                model(ctx, MODEL, ModelTraitLibrary::pillar);
                // pillar = slab + base, both held as Kind inputs for the recipe
                KindSupport.recipe(
                        ctx, RECIPE,
                        () -> new RecipeOutputTrait(RecipeTraitLibrary.pillar(
                                RecipeMaterial.of(KindSupport.requireBlock(this, ctx, SLAB)),
                                RecipeMaterial.of(KindSupport.requireBlock(this, ctx, BASE))
                        ))
                );
            }
            // The glass call takes no names here. Kinds that call noOcclusion or neverValidSpawn
            // earlier pass the matching "no_occlusion" or "is_valid_spawn" strings instead.
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx);
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A bark block made from a {@code log}. */
    public static final class BarkKind extends Kind {
        /**
         * LOG holds a block supplier rather than a Block, decoded by the block supplier codec. The
         * log block is reached only through get(), when the model or the recipe needs it.
         */
        public final InputKey<Supplier> LOG;
        public final InputKey<Block> STRIPS_TO;
        public final InputKey<Boolean> MIRRORED_TEXTURE;
        public final InputKey<String[]> ALTERNATIVE_TEXTURES;
        public final InputKey<TagKey> LOGS_BLOCK_TAG;
        public final InputKey<TagKey> LOGS_ITEM_TAG;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private final KindSupport.Fire fire;

        private BarkKind(
                InputKey<Supplier> log,
                InputKey<Block> stripsTo,
                InputKey<Boolean> mirroredTexture,
                InputKey<String[]> alternativeTextures,
                InputKey<TagKey> logsBlockTag,
                InputKey<TagKey> logsItemTag,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // Bark consumes only the second map colour, which is the one resolve passes to
            // physical, together with strength, sound, archetype and family.
            super(LibWoverSets.C,
                    "structural/bark",
                    CATEGORY,
                    RotatedPillarBlock::new,
                    KindSupport.inputs(
                            fire,
                            log,
                            stripsTo,
                            mirroredTexture,
                            alternativeTextures,
                            logsBlockTag,
                            logsItemTag,
                            model,
                            loot,
                            recipe
                    ),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR_2,
                            MaterialValues.ARCHETYPE,
                            MaterialValues.FAMILY
                    )
            );
            this.LOG = log;
            this.STRIPS_TO = stripsTo;
            this.MIRRORED_TEXTURE = mirroredTexture;
            this.ALTERNATIVE_TEXTURES = alternativeTextures;
            this.LOGS_BLOCK_TAG = logsBlockTag;
            this.LOGS_ITEM_TAG = logsItemTag;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static BarkKind create() {
            // The log is the only required bark input and has no default. The texture and tag keys
            // repeat the pillar's defaults under "structural/bark".
            return new BarkKind(
                    InputKey.required(
                            LibWoverSets.C,
                            "structural/bark/log",
                            Supplier.class,
                            InputCodecs.BLOCK_SUPPLIER
                    ),
                    KindSupport.optionalBlock("structural/bark/strips_to"),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/bark/mirrored_texture",
                            Boolean.class,
                            Codec.BOOL,
                            false
                    ),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/bark/alternative_textures",
                            String[].class,
                            InputCodecs.STRING_ARRAY,
                            new String[0]
                    ),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/bark/logs_block_tag",
                            TagKey.class,
                            InputCodecs.BLOCK_TAG,
                            BlockTags.LOGS
                    ),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/bark/logs_item_tag",
                            TagKey.class,
                            InputCodecs.ITEM_TAG,
                            ItemTags.LOGS
                    ),
                    model("structural/bark"),
                    KindSupport.loot("structural/bark"),
                    KindSupport.recipe("structural/bark"),
                    KindSupport.Fire.of("structural/bark", DefaultFuelTicks.LOGS)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // The raw supplier is narrowed to Supplier<Block> and passed on as a supplier. Resolve
            // never calls get() on it directly.
            Supplier<Block> log = ctx.input(LOG);
            TagsTrait.Builder tags = TagsTrait.builder();
            KindSupport.physical(
                    ctx,
                    ctx.value(MaterialValues.STRENGTH),
                    ctx.value(MaterialValues.SOUND),
                    MaterialValues.MAP_COLOR_2,
                    false,
                    tags
            );
            ctx.addTrait(new ArchetypeTrait(ctx.value(MaterialValues.ARCHETYPE)));

            // Bark always carries the log tags. Unlike the pillar, it has no family split.
            tags.block(BlockTags.LOGS, ctx.input(LOGS_BLOCK_TAG)).item(ItemTags.LOGS, ctx.input(LOGS_ITEM_TAG));
            if (ctx.value(MaterialValues.FLAMMABLE)) {
                tags.block(VanillaTags.BLOCK_LOGS_THAT_BURN);
            }
            // Stripping works as for logs: a trait is added only when strips_to is stated.
            KindSupport.block(ctx, STRIPS_TO)
                    .ifPresent(stripped -> ctx.addTrait(Flags.STRIPABLE.with(stripped).trait()));
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            // The bark model receives the log supplier itself plus both texture inputs, and is
            // built only when no model is stated.
            model(
                    ctx,
                    MODEL,
                    () -> ModelTraitLibrary.bark(log, ctx.input(MIRRORED_TEXTURE), ctx.input(ALTERNATIVE_TEXTURES))
            );
            // The recipe trait is built eagerly, but the item behind it stays deferred through
            // ofDeferredItemLike(log::get).
            KindSupport.recipe(
                    ctx, RECIPE,
                    new RecipeOutputTrait(RecipeTraitLibrary.bark(RecipeMaterial.ofDeferredItemLike(log::get)))
            );
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx);
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** Stairs crafted from a {@code base} block. */
    public static final class StairsKind extends Kind {
        /**
         * BASE is a required block input. The block factory uses it as well as resolve.
         */
        public final InputKey<Block> BASE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private final KindSupport.Fire fire;

        private StairsKind(
                InputKey<Block> base,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // The block factory reads the base input again from the creation context and builds
            // the stairs from the base's default state. Stairs therefore cannot be constructed
            // before the base block exists.
            super(LibWoverSets.C,
                    "structural/stairs",
                    CATEGORY,
                    (BlockCreator) (p, c) -> new StairBlock(c.<Block>input(base).defaultBlockState(), p),
                    KindSupport.inputs(fire, base, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY,
                            MaterialValues.RECIPE_GROUP
                    )
            );
            this.BASE = base;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static StairsKind create() {
            // The base is required, and fuel uses the log default like most wooden shapes.
            return new StairsKind(
                    required("structural/stairs/base"),
                    model("structural/stairs"),
                    KindSupport.loot("structural/stairs"),
                    KindSupport.recipe("structural/stairs"),
                    KindSupport.Fire.of("structural/stairs", DefaultFuelTicks.LOGS)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // The base is read once, captured by the model lambda, and used directly in the
            // eagerly built recipe.
            Block base = ctx.input(BASE);
            boolean wood = ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.WOOD;
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            // All stairs get the general stairs tags, and wooden stairs also get the wooden ones.
            tags.block(BlockTags.STAIRS).item(VanillaTags.ITEM_STAIRS);
            if (wood) {
                tags.block(BlockTags.WOODEN_STAIRS).item(ItemTags.WOODEN_STAIRS);
            }
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            // The stairs model is derived from the base block unless a model is stated.
            model(ctx, MODEL, () -> ModelTraitLibrary.stairs(() -> base));
            // The group string is the material's recipe group followed by "stairs", so a group
            // "oak_" gives "oak_stairs". The last argument is true for every non-wood family and
            // false for wood.
            KindSupport.recipe(
                    ctx, RECIPE,
                    new RecipeOutputTrait(RecipeTraitLibrary.stairs(
                            RecipeMaterial.of(base),
                            ctx.value(MaterialValues.RECIPE_GROUP) + "stairs",
                            !wood
                    ))
            );
            // Glass stairs get the plain glass call, because stairs set no occlusion of their own.
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx);
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A slab crafted from a {@code base} block. */
    public static final class SlabKind extends Kind {
        public final InputKey<Block> BASE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private final KindSupport.Fire fire;

        private SlabKind(
                InputKey<Block> base,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            super(LibWoverSets.C,
                    "structural/slab",
                    CATEGORY,
                    SlabBlock::new,
                    KindSupport.inputs(fire, base, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY,
                            MaterialValues.RECIPE_GROUP
                    )
            );
            this.BASE = base;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static SlabKind create() {
            // Same shape as stairs, but with SlabBlock as factory and the slab fuel default
            // instead of the log one.
            return new SlabKind(
                    required("structural/slab/base"),
                    model("structural/slab"),
                    KindSupport.loot("structural/slab"),
                    KindSupport.recipe("structural/slab"),
                    KindSupport.Fire.of("structural/slab", DefaultFuelTicks.SLABS)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            Block base = ctx.input(BASE);
            boolean wood = ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.WOOD;
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            tags.block(BlockTags.SLABS).item(VanillaTags.ITEM_SLABS);
            if (wood) {
                tags.block(BlockTags.WOODEN_SLABS).item(ItemTags.WOODEN_SLABS);
            }
            // Slabs use the slab loot helper instead of dropSelf.
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSlab());
            model(ctx, MODEL, () -> ModelTraitLibrary.slab(() -> base));
            // The group is the recipe group plus "slab", so "oak_" gives "oak_slab". The last
            // argument is true for non-wood families.
            KindSupport.recipe(
                    ctx, RECIPE,
                    new RecipeOutputTrait(RecipeTraitLibrary.slab(
                            RecipeMaterial.of(base),
                            ctx.value(MaterialValues.RECIPE_GROUP) + "slab",
                            !wood
                    ))
            );
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx);
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /**
     * A wall crafted from a {@code base} block; wooden walls also need a
     * {@code fence} for their recipe.
     */
    public static final class WallKind extends Kind {
        /**
         * FENCE is read only in the wood branch, where it is the second recipe ingredient.
         */
        public final InputKey<Block> BASE;
        public final InputKey<Block> FENCE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private final KindSupport.Fire fire;

        private WallKind(
                InputKey<Block> base,
                InputKey<Block> fence,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            super(LibWoverSets.C,
                    "structural/wall",
                    CATEGORY,
                    WallBlock::new,
                    KindSupport.inputs(fire, base, fence, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY
                    )
            );
            this.BASE = base;
            this.FENCE = fence;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static WallKind create() {
            // The base is required and the fence is optional, because only wooden walls use the
            // fence.
            return new WallKind(
                    required("structural/wall/base"),
                    KindSupport.optionalBlock("structural/wall/fence"),
                    model("structural/wall"),
                    KindSupport.loot("structural/wall"),
                    KindSupport.recipe("structural/wall"),
                    KindSupport.Fire.of("structural/wall", DefaultFuelTicks.LOGS)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            Block base = ctx.input(BASE);
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            // Walls force solid on. Chain does the same, while ladder and layer force solid off.
            KindSupport.forceSolidOn(ctx);
            tags.block(BlockTags.WALLS).item(ItemTags.WALLS);
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            model(ctx, MODEL, () -> ModelTraitLibrary.wall(() -> base));
            // Wooden walls craft from base and fence, and requireBlock on the fence is deferred
            // into the supplier. Other families use the plain wall recipe, built eagerly from the
            // base alone.
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.WOOD) {
                KindSupport.recipe(
                        ctx, RECIPE,
                        () -> new RecipeOutputTrait(RecipeTraitLibrary.woodWall(
                                RecipeMaterial.of(base),
                                RecipeMaterial.of(KindSupport.requireBlock(this, ctx, FENCE))
                        ))
                );
            } else {
                // No fence is looked up here, so a stone wall never needs the fence input.
                KindSupport.recipe(
                        ctx, RECIPE,
                        new RecipeOutputTrait(RecipeTraitLibrary.wall(RecipeMaterial.of(base)))
                );
            }
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx);
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A fence crafted from a {@code base} block. */
    public static final class FenceKind extends Kind {
        public final InputKey<Block> BASE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private final KindSupport.Fire fire;

        private FenceKind(
                InputKey<Block> base,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            super(LibWoverSets.C,
                    "structural/fence",
                    CATEGORY,
                    FenceBlock::new,
                    KindSupport.inputs(fire, base, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY
                    )
            );
            this.BASE = base;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static FenceKind create() {
            return new FenceKind(
                    required("structural/fence/base"),
                    model("structural/fence"),
                    KindSupport.loot("structural/fence"),
                    KindSupport.recipe("structural/fence"),
                    KindSupport.Fire.of("structural/fence", DefaultFuelTicks.LOGS)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            Block base = ctx.input(BASE);
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            // Fences drop occlusion, and the glass call below passes "no_occlusion" to match.
            KindSupport.noOcclusion(ctx);
            tags.block(BlockTags.FENCES).item(VanillaTags.ITEM_FENCES);
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.WOOD) {
                tags.block(BlockTags.WOODEN_FENCES).item(ItemTags.WOODEN_FENCES);
            }
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            model(ctx, MODEL, () -> ModelTraitLibrary.fence(() -> base));
            KindSupport.recipe(
                    ctx, RECIPE,
                    new RecipeOutputTrait(RecipeTraitLibrary.fence(RecipeMaterial.of(base)))
            );
            // The name passed here matches the noOcclusion call above. Gates, doors, bars, chains,
            // ladders, panes and stalactites follow the same pairing.
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx, "no_occlusion");
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A fence gate crafted from a {@code base} block. */
    public static final class FenceGateKind extends Kind {
        public final InputKey<Block> BASE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private final KindSupport.Fire fire;

        private FenceGateKind(
                InputKey<Block> base,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // The gate block needs the material's wood type at construction, read from the
            // creation context; WOOD_TYPE is consumed for this reason.
            super(LibWoverSets.C,
                    "structural/fence_gate",
                    CATEGORY,
                    (BlockCreator) (p, c) -> new FenceGateBlock(c.value(MaterialValues.WOOD_TYPE), p),
                    KindSupport.inputs(fire, base, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.WOOD_TYPE,
                            MaterialValues.FAMILY
                    )
            );
            this.BASE = base;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        @Override
        public String slotName(MaterialInstance material, @Nullable Finish finish) {
            // Every gate gets the slot name "gate", whatever the material or finish.
            return "gate";
        }

        static FenceGateKind create() {
            return new FenceGateKind(
                    required("structural/fence_gate/base"),
                    model("structural/fence_gate"),
                    KindSupport.loot("structural/fence_gate"),
                    KindSupport.recipe("structural/fence_gate"),
                    KindSupport.Fire.of("structural/fence_gate", DefaultFuelTicks.LOGS)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // The base is read only to derive the gate model and the eager recipe.
            Block base = ctx.input(BASE);
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            KindSupport.noOcclusion(ctx);
            // Gates get only the fence gate tags; no wooden subset is added here.
            tags.block(BlockTags.FENCE_GATES).item(ItemTags.FENCE_GATES);
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            model(ctx, MODEL, () -> ModelTraitLibrary.gate(() -> base));
            KindSupport.recipe(
                    ctx, RECIPE,
                    new RecipeOutputTrait(RecipeTraitLibrary.gate(RecipeMaterial.of(base)))
            );
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx, "no_occlusion");
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A door crafted from a {@code base} block. */
    public static final class DoorKind extends Kind {
        public final InputKey<Block> BASE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private final KindSupport.Fire fire;

        private DoorKind(
                InputKey<Block> base,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // The door block takes the material's set type. Doors and trapdoors consume
            // STURDY_STRENGTH instead of STRENGTH.
            super(LibWoverSets.C,
                    "structural/door",
                    CATEGORY,
                    (BlockCreator) (p, c) -> new DoorBlock(c.value(MaterialValues.SET_TYPE), p),
                    KindSupport.inputs(fire, base, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STURDY_STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY,
                            MaterialValues.SET_TYPE
                    )
            );
            this.BASE = base;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static DoorKind create() {
            // The base is optional and demanded only by the recipe supplier. Fuel uses
            // DefaultFuelTicks.BASE rather than the log value.
            return new DoorKind(
                    KindSupport.optionalBlock("structural/door/base"),
                    model("structural/door"),
                    KindSupport.loot("structural/door"),
                    KindSupport.recipe("structural/door"),
                    KindSupport.Fire.of("structural/door", DefaultFuelTicks.BASE)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            // Doors pass sturdy strength to physical directly instead of going through common(),
            // which would read STRENGTH.
            KindSupport.physical(
                    ctx,
                    ctx.value(MaterialValues.STURDY_STRENGTH),
                    ctx.value(MaterialValues.SOUND),
                    MaterialValues.MAP_COLOR,
                    false,
                    tags
            );
            // Doors drop occlusion, which is why the glass call below passes "no_occlusion".
            KindSupport.noOcclusion(ctx);
            tags.block(BlockTags.DOORS).item(VanillaTags.ITEM_DOORS);
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.WOOD) {
                tags.block(BlockTags.WOODEN_DOORS).item(ItemTags.WOODEN_DOORS);
            }
            // Doors use the door loot helper instead of dropSelf.
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropDoor());
            // The library door model needs no base, so a method reference is enough as the own
            // model.
            model(ctx, MODEL, ModelTraitLibrary::door);
            // requireBlock on the base runs only when KindSupport.recipe calls this supplier.
            KindSupport.recipe(
                    ctx, RECIPE,
                    () -> new RecipeOutputTrait(
                            RecipeTraitLibrary.door(RecipeMaterial.of(KindSupport.requireBlock(this, ctx, BASE)))
                    )
            );
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx, "no_occlusion");
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A trapdoor; polymorphic on family (wood / glass). */
    public static final class TrapdoorKind extends Kind {
        public final InputKey<Block> BASE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private final KindSupport.Fire fire;

        private TrapdoorKind(
                InputKey<Block> base,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // The trapdoor is built with the set type, like the door. RECIPE_GROUP is consumed
            // because resolve names the recipe group with it.
            super(LibWoverSets.C,
                    "structural/trapdoor",
                    CATEGORY,
                    (BlockCreator) (p, c) -> new TrapDoorBlock(c.value(MaterialValues.SET_TYPE), p),
                    KindSupport.inputs(fire, base, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STURDY_STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY,
                            MaterialValues.RECIPE_GROUP,
                            MaterialValues.SET_TYPE
                    )
            );
            this.BASE = base;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static TrapdoorKind create() {
            // Trapdoors differ from doors by using log fuel ticks instead of
            // DefaultFuelTicks.BASE.
            return new TrapdoorKind(
                    KindSupport.optionalBlock("structural/trapdoor/base"),
                    model("structural/trapdoor"),
                    KindSupport.loot("structural/trapdoor"),
                    KindSupport.recipe("structural/trapdoor"),
                    KindSupport.Fire.of("structural/trapdoor", DefaultFuelTicks.LOGS)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            KindSupport.physical(
                    ctx,
                    ctx.value(MaterialValues.STURDY_STRENGTH),
                    ctx.value(MaterialValues.SOUND),
                    MaterialValues.MAP_COLOR,
                    false,
                    tags
            );
            KindSupport.noOcclusion(ctx);
            // Trapdoors also turn off valid spawning, so the glass call below names both
            // "no_occlusion" and "is_valid_spawn".
            KindSupport.neverValidSpawn(ctx);
            tags.block(BlockTags.TRAPDOORS).item(VanillaTags.ITEM_TRAPDOORS);
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.WOOD) {
                tags.block(BlockTags.WOODEN_TRAPDOORS).item(ItemTags.WOODEN_TRAPDOORS);
            }
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            model(ctx, MODEL, ModelTraitLibrary::orientableTrapdoor);
            // The group string is the recipe group plus "trapdoor", so "oak_" gives
            // "oak_trapdoor". The base is looked up only when the supplier runs.
            KindSupport.recipe(
                    ctx, RECIPE,
                    () -> new RecipeOutputTrait(RecipeTraitLibrary.trapdoor(
                            RecipeMaterial.of(KindSupport.requireBlock(this, ctx, BASE)),
                            ctx.value(MaterialValues.RECIPE_GROUP) + "trapdoor"
                    ))
            );
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                // Two names are passed here because both noOcclusion and neverValidSpawn were
                // called above.
                KindSupport.glass(ctx, "no_occlusion", "is_valid_spawn");
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A bars block crafted from an {@code ingot}. */
    public static final class BarsKind extends Kind {
        /**
         * INGOT is an item-like rather than a block, so it is declared with optionalItem and read
         * with requireItem.
         */
        public final InputKey<ItemLike> INGOT;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private final KindSupport.Fire fire;

        private BarsKind(
                InputKey<ItemLike> ingot,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            super(LibWoverSets.C,
                    "structural/bars",
                    CATEGORY,
                    IronBarsBlock::new,
                    KindSupport.inputs(fire, ingot, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY
                    )
            );
            this.INGOT = ingot;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static BarsKind create() {
            // Fire.of gets null instead of a DefaultFuelTicks value. Chain, pane, layer, grate,
            // facing, path and stalactite do the same.
            return new BarsKind(
                    KindSupport.optionalItem("structural/bars/ingot"),
                    model("structural/bars"),
                    KindSupport.loot("structural/bars"),
                    KindSupport.recipe("structural/bars"),
                    KindSupport.Fire.of("structural/bars", null)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            KindSupport.noOcclusion(ctx);
            // Bars and chains both use the no-explosion variant of the drop-self loot.
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelfNoExplosion());
            model(ctx, MODEL, ModelTraitLibrary::bars);
            // The ingot is required only once the recipe supplier is called.
            KindSupport.recipe(
                    ctx, RECIPE,
                    () -> new RecipeOutputTrait(
                            RecipeTraitLibrary.bars(RecipeMaterial.of(KindSupport.requireItem(this, ctx, INGOT)))
                    )
            );
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx, "no_occlusion");
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A chain crafted from an {@code ingot} and a {@code nugget}. */
    public static final class ChainKind extends Kind {
        public final InputKey<ItemLike> INGOT;
        public final InputKey<ItemLike> NUGGET;
        /**
         * The sound comes from this input, which defaults to SoundType.CHAIN, instead of the
         * material's SOUND. Chain therefore leaves SOUND out of its consumed values.
         */
        public final InputKey<SoundType> SOUND_TYPE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private final KindSupport.Fire fire;

        private ChainKind(
                InputKey<ItemLike> ingot,
                InputKey<ItemLike> nugget,
                InputKey<SoundType> soundType,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // The consumed list has no SOUND, matching resolve, which reads the sound from
            // SOUND_TYPE.
            super(LibWoverSets.C,
                    "structural/chain",
                    CATEGORY,
                    ChainBlock::new,
                    KindSupport.inputs(fire, ingot, nugget, soundType, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY
                    )
            );
            this.INGOT = ingot;
            this.NUGGET = nugget;
            this.SOUND_TYPE = soundType;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static ChainKind create() {
            return new ChainKind(
                    KindSupport.optionalItem("structural/chain/ingot"),
                    KindSupport.optionalItem("structural/chain/nugget"),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/chain/sound",
                            SoundType.class,
                            WoverCodecs.SOUND_TYPE,
                            SoundType.CHAIN
                    ),
                    model("structural/chain"),
                    KindSupport.loot("structural/chain"),
                    KindSupport.recipe("structural/chain"),
                    KindSupport.Fire.of("structural/chain", null)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            // Chain passes true where most kinds pass false; grate is the only other kind that
            // passes true.
            KindSupport.physical(
                    ctx,
                    ctx.value(MaterialValues.STRENGTH),
                    ctx.input(SOUND_TYPE),
                    MaterialValues.MAP_COLOR,
                    true,
                    tags
            );
            // Chains force solid on and drop occlusion, so glass chains pass "no_occlusion" below.
            KindSupport.forceSolidOn(ctx);
            KindSupport.noOcclusion(ctx);
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelfNoExplosion());
            model(ctx, MODEL, ModelTraitLibrary::chain);
            // Both ingot and nugget are demanded only by the recipe supplier, so a chain with a
            // stated recipe trait need not name either.
            KindSupport.recipe(
                    ctx, RECIPE,
                    () -> new RecipeOutputTrait(RecipeTraitLibrary.chain(
                            RecipeMaterial.of(KindSupport.requireItem(this, ctx, INGOT)),
                            RecipeMaterial.of(KindSupport.requireItem(this, ctx, NUGGET))
                    ))
            );
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx, "no_occlusion");
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A ladder crafted from a {@code base} block. */
    public static final class LadderKind extends Kind {
        public final InputKey<Block> BASE;
        /**
         * Strength and sound are ladder inputs, so the material supplies only map colour and
         * family.
         */
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
        public final InputKey<SoundType> SOUND_TYPE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private final KindSupport.Fire fire;

        private LadderKind(
                InputKey<Block> base,
                InputKey<MaterialValues.Strength> strength,
                InputKey<SoundType> soundType,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // Only MAP_COLOR and FAMILY are consumed, because strength and sound come from the
            // ladder's own inputs.
            super(LibWoverSets.C,
                    "structural/ladder",
                    CATEGORY,
                    LadderBlock::new,
                    KindSupport.inputs(fire, base, strength, soundType, model, loot, recipe),
                    KindSupport.consumes(MaterialValues.MAP_COLOR, MaterialValues.FAMILY)
            );
            this.BASE = base;
            this.STRENGTH_VALUE = strength;
            this.SOUND_TYPE = soundType;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static LadderKind create() {
            // By default, both strength values are 0.4 and the sound is SoundType.LADDER.
            return new LadderKind(
                    KindSupport.optionalBlock("structural/ladder/base"),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/ladder/strength",
                            MaterialValues.Strength.class,
                            MaterialValues.Strength.CODEC,
                            new MaterialValues.Strength(0.4f, 0.4f)
                    ),
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/ladder/sound",
                            SoundType.class,
                            WoverCodecs.SOUND_TYPE,
                            SoundType.LADDER
                    ),
                    model("structural/ladder"),
                    KindSupport.loot("structural/ladder"),
                    KindSupport.recipe("structural/ladder"),
                    KindSupport.Fire.of("structural/ladder", DefaultFuelTicks.LOGS)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            // The strength and sound passed here are the ladder's inputs, not material values.
            KindSupport.physical(
                    ctx,
                    ctx.input(STRENGTH_VALUE),
                    ctx.input(SOUND_TYPE),
                    MaterialValues.MAP_COLOR,
                    false,
                    tags
            );
            // The ladder is not solid, has no occlusion and is popped when pushed by a piston.
            KindSupport.forceSolidOff(ctx);
            KindSupport.noOcclusion(ctx);
            KindSupport.pushReaction(ctx, PushReaction.POPPED);
            // The climbable behaviour comes from the CLIMBABLE flag trait rather than from a block
            // property.
            ctx.addTrait(Flags.CLIMBABLE.trait());
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            model(ctx, MODEL, ModelTraitLibrary::ladder);
            KindSupport.recipe(
                    ctx, RECIPE,
                    () -> new RecipeOutputTrait(
                            RecipeTraitLibrary.ladder(RecipeMaterial.of(KindSupport.requireBlock(this, ctx, BASE)))
                    )
            );
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx, "no_occlusion");
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A pane block. */
    public static final class PaneKind extends Kind {
        /**
         * Panes have no recipe input, so resolve never calls KindSupport.recipe and panes get only
         * model, loot and fire.
         */
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;

        private final KindSupport.Fire fire;

        private PaneKind(
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                KindSupport.Fire fire
        ) {
            // Panes reuse IronBarsBlock as their block class, the same class as bars.
            super(LibWoverSets.C,
                    "structural/pane",
                    CATEGORY,
                    IronBarsBlock::new,
                    KindSupport.inputs(fire, model, loot),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY
                    )
            );
            this.MODEL = model;
            this.LOOT = loot;
            this.fire = fire;
        }

        static PaneKind create() {
            return new PaneKind(
                    model("structural/pane"),
                    KindSupport.loot("structural/pane"),
                    KindSupport.Fire.of("structural/pane", null)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            KindSupport.noOcclusion(ctx);
            KindSupport.loot(ctx, LOOT, LootOutputTrait.silkTouchSelf());
            // With a null own model, a pane gets a model trait only when its model input is
            // stated.
            model(ctx, MODEL, null);
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx, "no_occlusion");
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A layer block, built on the snow layer. */
    public static final class LayerKind extends Kind {
        /**
         * Strength is an input that defaults to 0.1 for both values, so the material's STRENGTH is
         * not consumed.
         */
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;

        private final KindSupport.Fire fire;

        private LayerKind(
                InputKey<MaterialValues.Strength> strength,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                KindSupport.Fire fire
        ) {
            // The layer is built on SnowLayerBlock. The material supplies only sound, map colour
            // and family.
            super(LibWoverSets.C,
                    "structural/layer",
                    CATEGORY,
                    SnowLayerBlock::new,
                    KindSupport.inputs(fire, strength, model, loot),
                    KindSupport.consumes(
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY
                    )
            );
            this.STRENGTH_VALUE = strength;
            this.MODEL = model;
            this.LOOT = loot;
            this.fire = fire;
        }

        static LayerKind create() {
            return new LayerKind(
                    InputKey.optional(
                            LibWoverSets.C,
                            "structural/layer/strength",
                            MaterialValues.Strength.class,
                            MaterialValues.Strength.CODEC,
                            new MaterialValues.Strength(0.1f, 0.1f)
                    ),
                    model("structural/layer"),
                    KindSupport.loot("structural/layer"),
                    KindSupport.Fire.of("structural/layer", null)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            // The layer's own strength input is passed where other kinds pass the material
            // strength.
            KindSupport.physical(
                    ctx,
                    ctx.input(STRENGTH_VALUE),
                    ctx.value(MaterialValues.SOUND),
                    MaterialValues.MAP_COLOR,
                    false,
                    tags
            );
            // Like the ladder, the layer is not solid and is popped when pushed. Unlike the
            // ladder, it keeps occlusion, so its glass call passes no names.
            KindSupport.forceSolidOff(ctx);
            KindSupport.pushReaction(ctx, PushReaction.POPPED);
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            // A null own model means a layer gets a model trait only when one is stated.
            model(ctx, MODEL, null);
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx);
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A waterloggable transparent grate. */
    public static final class GrateKind extends Kind {
        /**
         * The grate has no recipe input, so no recipe default is set for it.
         */
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;

        private final KindSupport.Fire fire;

        private GrateKind(
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                KindSupport.Fire fire
        ) {
            // FAMILY is not consumed because the grate has no glass branch; the transparency steps
            // in resolve always run.
            super(LibWoverSets.C,
                    "structural/grate",
                    CATEGORY,
                    WaterloggedTransparentBlock::new,
                    KindSupport.inputs(fire, model, loot),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR
                    )
            );
            this.MODEL = model;
            this.LOOT = loot;
            this.fire = fire;
        }

        static GrateKind create() {
            return new GrateKind(
                    model("structural/grate"),
                    KindSupport.loot("structural/grate"),
                    KindSupport.Fire.of("structural/grate", null)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            // The grate passes true to physical, as the chain does.
            KindSupport.physical(
                    ctx,
                    ctx.value(MaterialValues.STRENGTH),
                    ctx.value(MaterialValues.SOUND),
                    MaterialValues.MAP_COLOR,
                    true,
                    tags
            );
            // Every grate turns off occlusion, spawning, redstone conduction, suffocation and view
            // blocking, whatever its family.
            KindSupport.noOcclusion(ctx);
            KindSupport.neverValidSpawn(ctx);
            KindSupport.neverRedstoneConductor(ctx);
            KindSupport.neverSuffocating(ctx);
            KindSupport.neverViewBlocking(ctx);
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            model(ctx, MODEL, null);
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A cube block built on {@link FacingCubeBlock}. */
    public static final class FacingKind extends Kind {
        /**
         * The facing kind has no block inputs; only model, loot and recipe keys.
         */
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private final KindSupport.Fire fire;

        private FacingKind(
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // FacingCubeBlock is the block factory. ARCHETYPE is consumed because resolve adds an
            // archetype trait.
            super(LibWoverSets.C,
                    "structural/facing",
                    CATEGORY,
                    FacingCubeBlock::new,
                    KindSupport.inputs(fire, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.ARCHETYPE,
                            MaterialValues.FAMILY
                    )
            );
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static FacingKind create() {
            return new FacingKind(
                    model("structural/facing"),
                    KindSupport.loot("structural/facing"),
                    KindSupport.recipe("structural/facing"),
                    KindSupport.Fire.of("structural/facing", null)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            // The facing block carries the archetype trait, as cube, pillar and bark do.
            ctx.addTrait(new ArchetypeTrait(ctx.value(MaterialValues.ARCHETYPE)));
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            model(ctx, MODEL, ModelTraitLibrary::facing);
            // The cast selects the overload that takes a trait rather than a supplier, so the
            // default recipe is null while the RECIPE input is still passed.
            KindSupport.recipe(ctx, RECIPE, (RecipeOutputTrait) null);
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx);
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    // endregion

    private static InputKey<Supplier> requiredModel(String path) {
        // A required model key with no default, so OWN_MODEL never reaches it. Path and stalactite
        // read it directly and cast its result to BlockModel, with no own-model fallback.
        return InputKey.required(LibWoverSets.C, path, Supplier.class, InputCodecs.MODEL);
    }

    /** A path block; without silk touch it drops its {@code source}. */
    public static final class PathKind extends Kind {
        /**
         * SOURCE is read only for the loot: it is what the path drops without silk touch.
         */
        public final InputKey<Block> SOURCE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;

        private final KindSupport.Fire fire;

        private PathKind(
                InputKey<Block> source,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                KindSupport.Fire fire
        ) {
            super(LibWoverSets.C,
                    "structural/path",
                    CATEGORY,
                    Block::new,
                    KindSupport.inputs(fire, source, model, loot),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY
                    )
            );
            this.SOURCE = source;
            this.MODEL = model;
            this.LOOT = loot;
            this.fire = fire;
        }

        static PathKind create() {
            // The source and the model are both required, and the model key is given its full path
            // here instead of a kind path.
            return new PathKind(
                    required("structural/path/source"),
                    requiredModel("structural/path/model"),
                    KindSupport.loot("structural/path"),
                    KindSupport.Fire.of("structural/path", null)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            // Paths turn off valid spawning, so glass paths pass "is_valid_spawn" to the glass
            // call below.
            KindSupport.neverValidSpawn(ctx);
            // The loot is built from the required source input at resolve time; no requireBlock
            // call is involved.
            KindSupport.loot(ctx, LOOT, LootOutputTrait.silkTouchOr(ctx.input(SOURCE)));
            // The model comes only from the required input; there is no library model to fall back
            // to.
            ctx.addTrait(new ModelOutputTrait((BlockModel) ctx.input(MODEL).get()));
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx, "is_valid_spawn");
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }

    /** A stalactite block with a required model. */
    public static final class StalactiteKind extends Kind {
        /**
         * MODEL is declared through requiredModel, so it has no default and no sentinel.
         */
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private final KindSupport.Fire fire;

        private StalactiteKind(
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            super(LibWoverSets.C,
                    "structural/stalactite",
                    CATEGORY,
                    Block::new,
                    KindSupport.inputs(fire, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY
                    )
            );
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        static StalactiteKind create() {
            // The stalactite has a required model and a recipe key, but no recipe builder of its
            // own.
            return new StalactiteKind(
                    requiredModel("structural/stalactite/model"),
                    KindSupport.loot("structural/stalactite"),
                    KindSupport.recipe("structural/stalactite"),
                    KindSupport.Fire.of("structural/stalactite", null)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            common(ctx, tags);
            // Stalactites drop occlusion, and the glass call below passes "no_occlusion" to match.
            KindSupport.noOcclusion(ctx);
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            // The cast picks the trait overload, so the default recipe is null.
            KindSupport.recipe(ctx, RECIPE, (RecipeOutputTrait) null);
            // The required model is cast to BlockModel without the identity check that model(ctx,
            // key, own) performs.
            ctx.addTrait(new ModelOutputTrait((BlockModel) ctx.input(MODEL).get()));
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.GLASS) {
                KindSupport.glass(ctx, "no_occlusion");
            }
            fire.apply(ctx);

            ctx.addTrait(tags.build());
        }
    }
}
