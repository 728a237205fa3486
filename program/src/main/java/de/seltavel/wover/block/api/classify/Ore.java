/*
 * Defines the ore category and three singleton block kinds (ore, cluster and budding), each built
 * by a static create() that makes its input keys and passes them to the Kind constructor. Each
 * constructor hands Kind an id path, a block factory lambda, the input keys it accepts and the
 * material values it consumes. Each kind's resolve then reads those inputs and values from a
 * ResolveContext and adds traits, flags and tags. The ore and cluster kinds also take sparkle
 * inputs, appended to their key lists by withSparkles and kept in a package-private field that
 * OreFactories reads. In each resolve a tag builder is made first and its built trait is added
 * last, after the physical setup has written tags into it.
 */
package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.api.fluid.FluidLoggedClusterBlock;
import de.seltavel.wover.block.api.fluid.HeldFluid;
import de.seltavel.wover.block.api.model.BlockModel;
import de.seltavel.wover.block.api.model.ModelTraitLibrary;
import de.seltavel.wover.block.impl.classify.ArchetypeTrait;
import de.seltavel.wover.block.impl.classify.KindSupport;
import de.seltavel.wover.block.impl.classify.LootOutputTrait;
import de.seltavel.wover.block.impl.classify.ModelOutputTrait;
import de.seltavel.wover.block.impl.classify.TagsTrait;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.tag.api.predefined.CommonBlockTags;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviders;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.BuddingAmethystBlock;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;

/**
 * Ore category kinds: ore blocks that drop resources, clusters and
 * budding blocks.
 */
public final class Ore {
    /**
     * Must stay above the kind constants: static fields initialize in textual order and every kind
     * constructor passes CATEGORY, which would still be null if the category were declared later.
     */
    public static final Category CATEGORY = Category.register(LibWoverSets.C, "ore").register();

    /**
     * Each create() names its keys under the kind's id path, e.g. "ore/ore/drop" for the ore
     * kind's drop input.
     */
    public static final OreKind ORE = OreKind.create();
    public static final ClusterKind CLUSTER = ClusterKind.create();
    public static final BuddingKind BUDDING = BuddingKind.create();

    private Ore() {
    }

    /**
     * Own keys come first and sparkle keys follow; the ArrayList copy is needed because List.of
     * returns an unmodifiable list that addAll would reject.
     */
    private static List<InputKey<?>> withSparkles(SparkleInputs sparkles, InputKey<?>... own) {
        List<InputKey<?>> keys = new ArrayList<>(List.of(own));
        keys.addAll(List.of(sparkles.keys()));
        return keys;
    }

    /**
     * Kind whose default block is a DropExperienceBlock fed the XP input, dropping a chosen item
     * in a count range.
     */
    public static final class OreKind extends Kind {
        /**
         * Raw Supplier type; resolve reads it back as Supplier<Item> through an unchecked
         * assignment.
         */
        public final InputKey<Supplier> DROP;
        public final InputKey<Integer> DROP_MIN;
        public final InputKey<Integer> DROP_MAX;
        public final InputKey<IntProvider> XP;
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
        public final InputKey<LootOutputTrait> LOOT;
        /**
         * Package-private so OreFactories can read the same sparkle inputs when building its
         * sparkling ore block.
         */
        final SparkleInputs sparkles;

        private OreKind(
                InputKey<Supplier> drop,
                InputKey<Integer> min,
                InputKey<Integer> max,
                InputKey<IntProvider> xp,
                InputKey<MaterialValues.Strength> strength,
                InputKey<LootOutputTrait> loot,
                SparkleInputs sparkles
        ) {
            // The factory lambda captures the xp parameter rather than the XP field because fields
            // cannot be assigned before super() returns.
            super(
                    LibWoverSets.C, "ore/ore", CATEGORY,
                    (p, c) -> new DropExperienceBlock(c.input(xp), p),
                    withSparkles(sparkles, drop, min, max, xp, strength, loot),
                    KindSupport.consumes(
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.ARCHETYPE)
            );
            DROP = drop;
            DROP_MIN = min;
            DROP_MAX = max;
            XP = xp;
            STRENGTH_VALUE = strength;
            LOOT = loot;
            this.sparkles = sparkles;
            // These public keys are declared below the constructor but are still final fields
            // assigned here; they expose the sparkle keys under the kind's own names.
            PARTICLE = sparkles.particle;
            PARTICLE_CHANCE = sparkles.chance;
            PARTICLE_RADIUS = sparkles.radius;
            PARTICLE_MAX_LIGHT = sparkles.maxLight;
            PARTICLE_COLORS = sparkles.colors;
        }

        public final InputKey<Identifier> PARTICLE;
        public final InputKey<Float> PARTICLE_CHANCE;
        public final InputKey<Float> PARTICLE_RADIUS;
        public final InputKey<Integer> PARTICLE_MAX_LIGHT;
        public final InputKey<List> PARTICLE_COLORS;

        /**
         * Defaults: drop_min and drop_max both 1, so a bare ore drops exactly one item; xp is a
         * constant 0; strength is 3 and 9. Only the drop item is required.
         */
        static OreKind create() {
            return new OreKind(
                    InputKey.required(LibWoverSets.C, "ore/ore/drop", Supplier.class, InputCodecs.ITEM_SUPPLIER),
                    InputKey.optional(LibWoverSets.C, "ore/ore/drop_min", Integer.class, Codec.INT, 1),
                    InputKey.optional(LibWoverSets.C, "ore/ore/drop_max", Integer.class, Codec.INT, 1),
                    InputKey.optional(LibWoverSets.C, "ore/ore/xp", IntProvider.class, IntProviders.CODEC,
                            ConstantInt.of(0)),
                    InputKey.optional(LibWoverSets.C, "ore/ore/strength", MaterialValues.Strength.class,
                            MaterialValues.Strength.CODEC, new MaterialValues.Strength(3f, 9f)),
                    KindSupport.loot("ore/ore"),
                    SparkleInputs.of("ore/ore", 0.25f));
        }

        @Override
        public void resolve(de.seltavel.wover.block.api.classify.ResolveContext ctx) {
            // Read first because the loot step below needs it.
            Supplier<Item> drop = ctx.input(DROP);
            TagsTrait.Builder tags = TagsTrait.builder();
            // Strength comes from this kind's own STRENGTH_VALUE input, not the material's
            // STRENGTH value, which is also absent from this kind's consumed list; passes true
            // where BuddingKind passes false.
            KindSupport.physical(ctx, ctx.input(STRENGTH_VALUE),
                    ctx.value(MaterialValues.SOUND), MaterialValues.MAP_COLOR, true, tags);
            // Added to the same builder that physical setup wrote into, so every tag ends up in
            // the single trait built at the end.
            tags.block(CommonBlockTags.ORES);
            ctx.addTrait(new ArchetypeTrait(ctx.value(MaterialValues.ARCHETYPE)));
            // Drop count is ContextIntProviders.between(min, max); with defaults that is 1 to 1,
            // and with drop_min 2 and drop_max 5 it is 2 to 5; min is not checked against max
            // here.
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropOre(
                    drop,
                    ContextIntProviders.between(ctx.input(DROP_MIN), ctx.input(DROP_MAX))));
            // Built last so it includes tags from every earlier step.
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Kind for cluster blocks that may be held in a fluid, with an optional support predicate,
     * model and placement offset.
     */
    public static final class ClusterKind extends Kind {
        public final InputKey<BlockPredicate> SURVIVES_ON;
        public final InputKey<Supplier> MODEL;
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<Identifier> FLUID;
        public final InputKey<BlockBehaviour.OffsetType> OFFSET;
        private final KindSupport.Fire fire;
        final SparkleInputs sparkles;
        public final InputKey<Identifier> PARTICLE;
        public final InputKey<Float> PARTICLE_CHANCE;
        public final InputKey<Float> PARTICLE_RADIUS;
        public final InputKey<Integer> PARTICLE_MAX_LIGHT;
        public final InputKey<List> PARTICLE_COLORS;

        private ClusterKind(
                InputKey<BlockPredicate> survives,
                InputKey<Supplier> model,
                InputKey<MaterialValues.Strength> strength,
                InputKey<LootOutputTrait> loot,
                InputKey<Identifier> fluid,
                InputKey<BlockBehaviour.OffsetType> offset,
                KindSupport.Fire fire,
                SparkleInputs sparkles
        ) {
            // The default water fluid yields the vanilla AmethystClusterBlock; any other fluid
            // yields a FluidLoggedClusterBlock holding it. Both get the same 7 and 10 that
            // OreFactories passes to its sparkling cluster.
            super(
                    LibWoverSets.C, "ore/cluster", CATEGORY,
                    (p, c) -> {
                        HeldFluid held = HeldFluid.forNewBlock(c.input(fluid));
                        return held.isWater()
                                ? new AmethystClusterBlock(7, 10, p)
                                : new FluidLoggedClusterBlock(7, 10, p, held);
                    },
                    withSparkles(sparkles, KindSupport.inputs(fire, survives, model, strength, loot, fluid, offset)
                            .toArray(InputKey[]::new)),
                    KindSupport.consumes(
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR)
            );
            // Order among these assignments does not matter; all read only constructor parameters.
            this.sparkles = sparkles;
            PARTICLE = sparkles.particle;
            PARTICLE_CHANCE = sparkles.chance;
            PARTICLE_RADIUS = sparkles.radius;
            PARTICLE_MAX_LIGHT = sparkles.maxLight;
            PARTICLE_COLORS = sparkles.colors;
            SURVIVES_ON = survives;
            MODEL = model;
            STRENGTH_VALUE = strength;
            LOOT = loot;
            FLUID = fluid;
            OFFSET = offset;
            this.fire = fire;
        }

        /**
         * Defaults: always-true support predicate, instant break, water fluid, no offset; only the
         * model is required.
         */
        static ClusterKind create() {
            return new ClusterKind(
                    InputKey.optional(LibWoverSets.C, "ore/cluster/survives_on",
                            BlockPredicate.class, BlockPredicate.CODEC, BlockPredicate.alwaysTrue()),
                    InputKey.required(LibWoverSets.C, "ore/cluster/model", Supplier.class, InputCodecs.MODEL),
                    InputKey.optional(LibWoverSets.C, "ore/cluster/strength", MaterialValues.Strength.class,
                            MaterialValues.Strength.CODEC, MaterialValues.Strength.INSTABREAK),
                    KindSupport.loot("ore/cluster"),
                    InputKey.optional(LibWoverSets.C, "ore/cluster/fluid", Identifier.class, Identifier.CODEC,
                            HeldFluid.WATER_ID),
                    InputKey.optional(LibWoverSets.C, "ore/cluster/offset", BlockBehaviour.OffsetType.class,
                            WoverCodecs.enumOf(BlockBehaviour.OffsetType.class), BlockBehaviour.OffsetType.NONE),
                    KindSupport.Fire.of("ore/cluster", null),
                    SparkleInputs.of("ore/cluster", 0.5f));
        }

        @Override
        public void resolve(de.seltavel.wover.block.api.classify.ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            // Unlike OreKind and BuddingKind, uses the variant without a required tool, and
            // consumes no archetype value.
            KindSupport.physicalWithoutRequiredTool(ctx, ctx.input(STRENGTH_VALUE),
                    ctx.value(MaterialValues.SOUND), MaterialValues.MAP_COLOR, tags);
            // Clusters neither occlude nor collide, yet are forced to count as solid.
            KindSupport.noOcclusion(ctx);
            KindSupport.noCollision(ctx);
            KindSupport.forceSolidOn(ctx);
            // POPPED is set only when the context does not already report that push reaction, so
            // it is not applied twice.
            if (!ctx.states(Flags.PUSH_REACTION.of(PushReaction.POPPED))) {
                KindSupport.pushReaction(ctx, PushReaction.POPPED);
            }
            BlockBehaviour.OffsetType offset = ctx.input(OFFSET);
            // With the NONE default no offset is applied.
            if (offset != BlockBehaviour.OffsetType.NONE) KindSupport.offsetType(ctx, offset);
            BlockPredicate survives = ctx.input(SURVIVES_ON);
            // Compared by identity with the instance create() uses as default, so an unset input
            // adds no SurvivesOnTrait.
            if (survives != BlockPredicate.alwaysTrue()) ctx.addTrait(new SurvivesOnTrait(survives));
            // Default loot: the block drops itself with silk touch.
            KindSupport.loot(ctx, LOOT, LootOutputTrait.silkTouchSelf());

            // The model supplier is called here at resolve time and its result cast to BlockModel.
            ctx.addTrait(new ModelOutputTrait((BlockModel) ctx.input(MODEL).get()));
            // Applied after the model trait and before the tag trait is built.
            fire.apply(ctx);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Kind for budding blocks: a BuddingAmethystBlock with no sparkle inputs and no fluid option.
     */
    public static final class BuddingKind extends Kind {
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        private final KindSupport.Fire fire;

        /**
         * Unlike the other two kinds, also consumes MaterialValues.STRENGTH, which resolve uses
         * for its physical setup.
         */
        private BuddingKind(InputKey<Supplier> model, InputKey<LootOutputTrait> loot, KindSupport.Fire fire) {
            super(
                    LibWoverSets.C, "ore/budding", CATEGORY,
                    (p, c) -> new BuddingAmethystBlock(p),
                    KindSupport.inputs(fire, model, loot),
                    KindSupport.consumes(
                            MaterialValues.STRENGTH,
                            MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR,
                            MaterialValues.ARCHETYPE)
            );
            MODEL = model;
            LOOT = loot;
            this.fire = fire;
        }

        /**
         * Model is optional here and defaults to a plain cube, whereas the cluster kind requires
         * one.
         */
        static BuddingKind create() {
            return new BuddingKind(
                    InputKey.optional(LibWoverSets.C, "ore/budding/model", Supplier.class,
                            InputCodecs.MODEL, (Supplier<BlockModel>) ModelTraitLibrary::cube), // Budding IS cube
                    KindSupport.loot("ore/budding"),
                    KindSupport.Fire.of("ore/budding", null)
            );
        }

        @Override
        public void resolve(de.seltavel.wover.block.api.classify.ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            // Strength comes from the material's STRENGTH value, not from a per-kind input as in
            // the other two kinds.
            KindSupport.physical(ctx, ctx.value(MaterialValues.STRENGTH),
                    ctx.value(MaterialValues.SOUND), MaterialValues.MAP_COLOR, false, tags);
            ctx.addTrait(new ArchetypeTrait(ctx.value(MaterialValues.ARCHETYPE)));
            if (!ctx.states(Flags.PUSH_REACTION.of(PushReaction.POPPED))) {
                KindSupport.pushReaction(ctx, PushReaction.POPPED);
            }
            // Marked as ticking, in addition to its push reaction and the budding blocks tag.
            ctx.addFlag(Flags.TICKING);
            tags.block(CommonBlockTags.BUDDING_BLOCKS);
            // Passes null where the other kinds pass a default loot output.
            KindSupport.loot(ctx, LOOT, null);

            ctx.addTrait(new ModelOutputTrait((BlockModel) ctx.input(MODEL).get()));
            fire.apply(ctx);
            ctx.addTrait(tags.build());
        }
    }
}
