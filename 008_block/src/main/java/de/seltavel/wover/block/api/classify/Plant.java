/*
 * Registers the plant category, three plant material instances and a set of plant kinds as static
 * constants, and turns each block's inputs and material values into block properties, flags,
 * traits and tags. Each kind gets its input keys from a Common bundle named "plant/<path>/..."
 * plus its own extra keys, and declare() turns these into the key list given to Kind. When a block
 * is resolved, PlantKind.resolve runs plant() for physical behaviour and tags, then adds loot and
 * model. Subclasses either call super.resolve and add traits, or replace it with their own
 * sequence built from the same helpers. Static fields initialise in textual order, so CATEGORY
 * must stay above every kind, because each kind's constructor passes it to Kind.
 */
package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.api.BlockProperties;
import de.seltavel.wover.block.api.model.BlockModel;
import de.seltavel.wover.block.api.model.ModelTraitLibrary;
import de.seltavel.wover.block.impl.classify.ArchetypeTrait;
import de.seltavel.wover.block.impl.classify.KindSupport;
import de.seltavel.wover.block.impl.classify.LootOutputTrait;
import de.seltavel.wover.block.impl.classify.ModelOutputTrait;
import de.seltavel.wover.block.impl.classify.TagsTrait;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.tag.api.predefined.CommonBlockTags;
import de.seltavel.wover.tag.api.predefined.CommonItemTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GlowLichenBlock;
import net.minecraft.world.level.block.LilyPadBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

import static de.seltavel.wover.entrypoint.LibWoverSets.C;

/**
 * Holder for constants and kind types; the private constructor below keeps it from being
 * instantiated.
 */
public final class Plant {
    private Plant() {}

    /**
     * Shared by CATEGORY and LeavesKind.resolve. Leaves write a friction property only when the
     * resolved value differs from this, so materials that keep the category default change
     * nothing.
     */
    private static final float DEFAULT_FRICTION = 0.6f;
    /**
     * Every kind below is created with this category, so it must be initialised before them. Its
     * friction value is the one LeavesKind compares against DEFAULT_FRICTION.
     */
    public static final Category CATEGORY = Category.register(C, "plant")
            .value(MaterialValues.FRICTION, DEFAULT_FRICTION)
            .register();
    /**
     * Fungal material instance that only overrides the sound.
     */
    public static final MaterialInstance SHROOMLIGHT = Material.FUNGAL.instance(C, "shroomlight")
            .value(MaterialValues.SOUND, SoundType.SHROOMLIGHT)
            .register();
    /**
     * Plant material instance for water plants with wet-grass sound and water map colour.
     */
    public static final MaterialInstance WATER_PLANT = Material.PLANT.instance(C, "water_plant")
            .value(MaterialValues.SOUND, SoundType.WET_GRASS)
            .value(MaterialValues.MAP_COLOR, MapColor.WATER)
            .register();
    /**
     * Sets FAMILY to FUNGAL, which AttachedKind.extraTags checks to add the mushrooms item tag,
     * and turns flammability off.
     */
    public static final MaterialInstance MUSHROOM = Material.PLANT.instance(C, "mushroom")
            .value(MaterialValues.SOUND, SoundType.SHELF_MUSHROOM)
            .value(MaterialValues.FLAMMABLE, false)
            .value(MaterialValues.FAMILY, MaterialValues.Family.FUNGAL)
            .register();

    /**
     * Each create() call builds the kind's input keys under "plant/<path>/..." as the class
     * initialises.
     */
    public static final LeavesKind LEAVES = LeavesKind.create();
    /**
     * Must stay above HANGING, which registers a variant of this kind and would otherwise receive
     * null.
     */
    public static final SaplingKind SAPLING = SaplingKind.create();
    /** Hanging variant of the sapling kind. */
    public static final Variant HANGING = Variant.register(C, "plant/sapling/hanging", SAPLING);

    /**
     * Ground plant whose survives_on input is required, with no default predicate.
     */
    public static final PlantKind FLOWER = PlantKind.of("flower", true);
    /**
     * Built the same way as FLOWER under "plant/grass".
     */
    public static final PlantKind GRASS = PlantKind.of("grass", true);
    /** Crop plant. */
    public static final PlantKind CROP = PlantKind.of("crop", true);
    /** Pumpkin, melon, or custom gourd. */
    public static final GourdKind GOURD = GourdKind.create();
    /** Climbing vine plant. */
    public static final VineKind VINE = VineKind.create();
    /** Tall straight plant. */
    public static final StalkKind STALK = StalkKind.create();
    /** Lichen-like plant covering surfaces. */
    public static final PlantKind COVER = PlantKind.cover();
    /** Lily pad style plant on water. */
    public static final PlantKind PAD = PlantKind.pad();
    /** Plant attached to another block. */
    public static final AttachedKind ATTACHED = AttachedKind.create();
    /** Mushroom/fungus plant. */
    public static final FungusKind FUNGUS = FungusKind.create();
    /** Aquatic plant. */
    public static final AquaticKind AQUATIC = AquaticKind.create();
    /** Root plant. */
    public static final PlantKind ROOT = PlantKind.of("root", false);
    /** Berry bush/plant. */
    public static final PlantKind BERRY = PlantKind.unresolved("berry", false);

    /** Which vegetation tags a plant kind receives. */
    private enum Vegetation {
        /** Terrestrial plants: plant/sword_efficient, unless it is a seed. */
        PLANT,
        /** Water plants: water_plant/sword_efficient. */
        WATER_PLANT,
        /** Climbing plants: vines/sword_efficient. */
        VINE,
        /** Saplings: block and item sapling tags. */
        SAPLING,
        /** Leaf-like blocks: leaves/sword_efficient + item leaves tags. */
        LEAVES
    }

    /**
     * Builds the optional "<base>/model" key whose default is the given model supplier. The raw
     * Supplier type is needed because a class literal cannot name Supplier<BlockModel>;
     * PlantKind.model casts it back when reading.
     */
    private static InputKey<Supplier> model(String base, Supplier<BlockModel> model) {
        return InputKey.optional(C, base + "/model", Supplier.class, InputCodecs.MODEL, model);
    }

    /**
     * Base plant kind. Its public key fields mirror the Common bundle, and some of them may be
     * null (see Common.multiface and Common.pad). Every read of such a field either checks for
     * null or occurs only in kinds built with Common.of.
     */
    public static class PlantKind extends Kind {
        /**
         * Null for pad and cover kinds, in which case survivesOn returns without adding a trait.
         */
        public final InputKey<BlockPredicate> SURVIVES_ON;
        /** Supplier of the BlockModel to render with. */
        public final InputKey<Supplier> MODEL;
        /**
         * Null for pad and cover kinds, and plant() then uses OffsetType.NONE without reading an
         * input.
         */
        public final InputKey<BlockBehaviour.OffsetType> OFFSET;
        /**
         * Comes from KindSupport.loot(base) when Common.of is given a null default loot, as
         * LeavesKind does.
         */
        public final InputKey<LootOutputTrait> LOOT;
        /**
         * Null for cover kinds. In plant(), null and false both remove collision and add the
         * washed-away tag.
         */
        public final InputKey<Boolean> WALKABLE;
        /**
         * Default false in every kind, and plant() reads it unconditionally since it is never
         * null.
         */
        public final InputKey<Boolean> VALID_SPAWN;
        /**
         * When true, PLANT-family kinds get seed tags instead of plant tags. The other families
         * get seed tags added to their own.
         */
        public final InputKey<Boolean> SEED;
        /**
         * compost() adds the compostable flag only for a chance above zero, so 0 turns composting
         * off.
         */
        public final InputKey<Float> COMPOST_CHANCE;

        /**
         * False only for kinds made through unresolved(), such as BERRY, making the base resolve
         * throw. LeavesKind, GourdKind and StalkKind override resolve without calling it, so they
         * never check this.
         */
        private final boolean resolves;
        /**
         * Selects the tag set that vegetationTags adds.
         */
        private final Vegetation vegetation;
        /**
         * Its inputs open the declared key list, and fire() applies it near the end of resolution.
         */
        private final KindSupport.Fire fire;
        /**
         * Each tool becomes a mineable block tag in plant(). Kinds that replace resolve without
         * calling plant() never use it.
         */
        private final MaterialValues.Tool[] tools;

        /**
         * Convenience form that creates a plain Block. The lambda ignores its second argument.
         */
        PlantKind(
                String path,
                boolean resolves,
                Vegetation vegetation,
                Common common,
                KindSupport.Fire fire,
                MaterialValues.Tool[] tools,
                Set<ValueKey<?>> consumes,
                InputKey<?>... extra
        ) {
            // Delegates to the factory constructor so both paths share one setup.
            this(path, (p, c) -> new Block(p), resolves, vegetation, common, fire, tools, consumes, extra);
        }

        /**
         * Full constructor. The kind id becomes "plant/<path>", the same prefix Common.of uses for
         * key ids.
         */
        PlantKind(
                String path,
                BlockCreator factory,
                boolean resolves,
                Vegetation vegetation,
                Common common,
                KindSupport.Fire fire,
                MaterialValues.Tool[] tools,
                Set<ValueKey<?>> consumes,
                InputKey<?>... extra
        ) {
            // Passes the declared key list and the consumed material values to Kind. CATEGORY must
            // already be set here, which its declaration order ensures.
            super(
                    C, "plant/" + path, CATEGORY,
                    factory,
                    declare(common, fire, extra),
                    consumes
            );
            // Copies the bundle's keys into the public fields, null entries included, so
            // subclasses and callers can read inputs through them.
            this.SURVIVES_ON = common.survives;
            this.MODEL = common.model;
            this.OFFSET = common.offset;
            this.LOOT = common.loot;
            this.WALKABLE = common.walkable;
            this.VALID_SPAWN = common.validSpawn;
            this.SEED = common.seed;
            this.COMPOST_CHANCE = common.compost;
            // Behaviour settings that are read only during resolution.
            this.resolves = resolves;
            this.vegetation = vegetation;
            this.fire = fire;
            this.tools = tools;
        }

        /**
         * Builds the kind's input list in a fixed order: fire inputs, survives_on, model, offset,
         * loot, walkable, valid_spawn, seed, compost_chance, then extras. Null keys are skipped.
         * For example, the cover kind declares its fire inputs plus model, loot, valid_spawn, seed
         * and compost_chance.
         */
        private static List<InputKey<?>> declare(Common common, KindSupport.Fire fire, InputKey<?>[] extra) {
            // Copies the fire inputs into a new ArrayList so the additions below do not touch the
            // Fire's own list.
            List<InputKey<?>> keys = new ArrayList<>(fire.inputs());
            if (common.survives != null) keys.add(common.survives);
            keys.add(common.model);
            if (common.offset != null) keys.add(common.offset);
            if (common.loot != null) keys.add(common.loot);
            if (common.walkable != null) keys.add(common.walkable);
            // valid_spawn, seed and compost are always non-null in the bundles built here, so they
            // are added without checks.
            keys.add(common.validSpawn);
            keys.add(common.seed);
            keys.add(common.compost);
            // Subclass keys come last. List.of rejects null elements, so every extra key must be
            // non-null.
            keys.addAll(List.of(extra));
            return keys;
        }

        /** The inputs most plants share, bundled so subclasses don't repeat them. */
        record Common(
                InputKey<BlockPredicate> survives,
                InputKey<Supplier> model,
                InputKey<BlockBehaviour.OffsetType> offset,
                InputKey<LootOutputTrait> loot,
                InputKey<Boolean> walkable,
                InputKey<Boolean> validSpawn,
                InputKey<Boolean> seed,
                InputKey<Float> compost
        ) {
            /**
             * Creates every key under "plant/<path>/". With survivalRequired, survives_on is a
             * required key with no default; otherwise it is optional with an always-true
             * predicate. For example, of("sapling", true, ...) yields the required key
             * "plant/sapling/survives_on".
             */
            static Common of(
                    String path,
                    boolean survivalRequired,
                    Supplier<BlockModel> model,
                    BlockBehaviour.OffsetType offset,
                    LootOutputTrait loot,
                    boolean walkable,
                    float compost
            ) {
                // The same prefix PlantKind uses for its id, so keys and kind share one namespace.
                String base = "plant/" + path;
                // A null loot default switches to the key from KindSupport.loot(base) instead of
                // an optional key with a default. valid_spawn and seed always default to false.
                return new Common(
                        survivalRequired
                                ? InputKey.required(C, base + "/survives_on", BlockPredicate.class, BlockPredicate.CODEC)
                                : InputKey.optional(C, base + "/survives_on", BlockPredicate.class,
                                BlockPredicate.CODEC, BlockPredicate.alwaysTrue()
                        ),
                        Plant.model(base, model),
                        InputKey.optional(C, base + "/offset", BlockBehaviour.OffsetType.class,
                                WoverCodecs.enumOf(BlockBehaviour.OffsetType.class), offset
                        ),
                        loot == null
                                ? KindSupport.loot(base)
                                : InputKey.optional(C, base + "/loot", LootOutputTrait.class, InputCodecs.LOOT, loot),
                        InputKey.optional(C, base + "/walkable", Boolean.class, Codec.BOOL, walkable),
                        InputKey.optional(C, base + "/valid_spawn", Boolean.class, Codec.BOOL, false),
                        InputKey.optional(C, base + "/seed", Boolean.class, Codec.BOOL, false),
                        InputKey.optional(C, base + "/compost_chance", Float.class, Codec.FLOAT, compost)
                );
            }

            /**
             * Builds the full bundle, then drops survives_on, offset and walkable. The dropped
             * keys are never declared, so multiface kinds skip the survival check, resolve offset
             * to NONE and lose collision in plant().
             */
            static Common multiface(String path, Supplier<BlockModel> model, LootOutputTrait loot, float compost) {
                // Not walkable and no offset are passed only to fill the call; both keys are
                // discarded below.
                Common common = of(path, false, model, BlockBehaviour.OffsetType.NONE, loot, false, compost);
                return new Common(
                        null, common.model, null, common.loot,
                        null, common.validSpawn, common.seed, common.compost
                );
            }

            /**
             * Like multiface, but keeps walkable with a default of true. plant() then keeps
             * collision, and with offset NONE it adds no dynamic shape.
             */
            static Common pad(String path, Supplier<BlockModel> model, LootOutputTrait loot, float compost) {
                Common common = of(path, false, model, BlockBehaviour.OffsetType.NONE, loot, true, compost);
                return new Common(
                        null, common.model, null, common.loot,
                        common.walkable, common.validSpawn, common.seed, common.compost
                );
            }
        }

        /** A plant that grows in the ground. */
        private static PlantKind ground(String path, boolean resolves, boolean survivalRequired) {
            // Shared setup for simple ground plants: cross model, XZ offset, drop-self loot, not
            // walkable, compost chance 0.1, no mining tools and consumes strength, sound and map
            // colour. For example, FLOWER becomes kind "plant/flower" with keys such as
            // "plant/flower/compost_chance".
            return new PlantKind(
                    path, resolves, Vegetation.PLANT,
                    Common.of(
                            path, survivalRequired, ModelTraitLibrary::crossPlant, BlockBehaviour.OffsetType.XZ,
                            LootOutputTrait.dropSelf(), false, 0.1f
                    ),
                    KindSupport.Fire.of("plant/" + path, null),
                    new MaterialValues.Tool[0],
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND, MaterialValues.MAP_COLOR)
            );
        }

        /** A resolvable ground plant. */
        static PlantKind of(String path, boolean survivalRequired) {
            // Used for FLOWER, GRASS, CROP and ROOT.
            return ground(path, true, survivalRequired);
        }

        /** Declares plant inputs without providing their resolver yet. */
        static PlantKind unresolved(String path, boolean survivalRequired) {
            // Used for BERRY. Its keys are still declared, but resolve throws
            // UnsupportedOperationException.
            return ground(path, false, survivalRequired);
        }

        /**
         * Lily-pad kind built with the pad bundle, so it stays walkable with no offset. Its
         * compost chance is 0.65.
         */
        static PlantKind pad() {
            // The factory creates a LilyPadBlock instead of a plain Block.
            return new PlantKind(
                    "pad", (p, c) -> new LilyPadBlock(p), true, Vegetation.PLANT,
                    Common.pad(
                            "pad", ModelTraitLibrary::externalModel, LootOutputTrait.dropSelf(),
                            0.65f
                    ),
                    KindSupport.Fire.of("plant/pad", null),
                    new MaterialValues.Tool[0],
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND, MaterialValues.MAP_COLOR),
                    new InputKey[0]
            );
        }

        /**
         * Surface-covering kind built on GlowLichenBlock with the multiface bundle, so it has no
         * survival check, no offset and no collision. Shears add the mineable tag.
         */
        static PlantKind cover() {
            // No extra keys are declared for this kind.
            return new PlantKind(
                    "cover", (p, c) -> new GlowLichenBlock(p), true, Vegetation.PLANT,
                    Common.multiface(
                            "cover", ModelTraitLibrary::externalModel,
                            LootOutputTrait.dropSelf(), 0.1f
                    ),
                    KindSupport.Fire.of("plant/cover", null),
                    new MaterialValues.Tool[]{MaterialValues.Tool.SHEARS},
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND, MaterialValues.MAP_COLOR),
                    new InputKey[0]
            );
        }

        /**
         * Common plant resolution. The strength is passed in so leaves can use their own strength
         * input instead of the material's STRENGTH value. All tags go into one builder that is
         * turned into a trait at the end.
         */
        protected final void plant(ResolveContext ctx, MaterialValues.Strength strength) {
            TagsTrait.Builder tags = TagsTrait.builder();

            // Applies strength, sound and map colour, and may add tags to the same builder.
            KindSupport.physical(
                    ctx, strength, ctx.value(MaterialValues.SOUND), MaterialValues.MAP_COLOR,
                    false, tags
            );
            // Every kind that runs plant() is non-occluding and pops when pushed.
            KindSupport.noOcclusion(ctx);
            KindSupport.pushReaction(ctx, PushReaction.POPPED);

            // OFFSET is null for pad and cover kinds, and reading it would need a declared key.
            BlockBehaviour.OffsetType offset = OFFSET == null ? BlockBehaviour.OffsetType.NONE : ctx.input(OFFSET);
            KindSupport.offsetType(ctx, offset);
            // Adds the always-valid-spawn behaviour only when the input is true; the default is
            // false.
            if (ctx.<Boolean>input(VALID_SPAWN)) KindSupport.alwaysValidSpawn(ctx);

            // Walkable plants keep collision. An offset makes their position vary, so the shape
            // must be dynamic. Example: leaves (walkable, NONE) stay solid with no dynamic shape,
            // while a flower (not walkable) loses collision and gets the washed-away tag.
            if (WALKABLE != null && ctx.<Boolean>input(WALKABLE)) {
                if (offset != BlockBehaviour.OffsetType.NONE) KindSupport.dynamicShape(ctx);
            } else {
                // Null WALKABLE, as for cover kinds, also takes this branch.
                KindSupport.noCollision(ctx);
                tags.block(BlockTags.WASHED_AWAY_BY_FLUIDS);
            }

            // Vegetation tags first, then any subclass tags, then one mineable tag per tool.
            vegetationTags(ctx, tags);
            extraTags(ctx, tags);
            for (MaterialValues.Tool tool : tools) tags.block(KindSupport.mineable(tool));

            // Survival, compost and fire add their own traits or flags, independent of the tags
            // builder.
            survivesOn(ctx);
            compost(ctx);
            fire(ctx);

            // Built last so the tags from every step above are in the trait.
            ctx.addTrait(tags.build());
        }

        /**
         * Adds the plant-like flag and the tags of the vegetation family,
         * plus the seed tags for seed plants.
         */
        final void vegetationTags(ResolveContext ctx, TagsTrait.Builder tags) {
            // Every kind that reaches this method is flagged as plant-like.
            ctx.addFlag(Flags.PLANT_LIKE);
            // SEED is never null in the shown bundles, so it is read directly.
            boolean seed = ctx.input(SEED);

            switch (vegetation) {
                case PLANT -> {
                    // A seed in the PLANT family gets no plant tags here; it receives the seed
                    // tags below instead.
                    if (!seed) tags.block(CommonBlockTags.PLANT, BlockTags.SWORD_EFFICIENT);
                }
                case WATER_PLANT -> tags.block(CommonBlockTags.WATER_PLANT, BlockTags.SWORD_EFFICIENT);
                case VINE -> tags.block(CommonBlockTags.VINES, BlockTags.SWORD_EFFICIENT);
                // Saplings get both block and item tags, but not the sword-efficient tag.
                case SAPLING -> tags
                        .block(BlockTags.SAPLINGS, CommonBlockTags.SAPLINGS)
                        .item(ItemTags.SAPLINGS, CommonItemTags.SAPLINGS);
                case LEAVES -> tags
                        .block(BlockTags.LEAVES, CommonBlockTags.LEAVES, BlockTags.SWORD_EFFICIENT)
                        .item(ItemTags.LEAVES, CommonItemTags.LEAVES);
            }

            // Added for any family. A sapling with seed set therefore has both sapling and seed
            // tags.
            if (seed) tags.block(CommonBlockTags.SEEDS, BlockTags.SWORD_EFFICIENT)
                    .item(CommonItemTags.SEEDS);
        }

        /** Hook for kinds with tags beyond the shared vegetation scheme. */
        void extraTags(ResolveContext ctx, TagsTrait.Builder tags) {}

        /**
         * Applies the Fire given to the constructor, whose inputs declare() put first.
         */
        final void fire(ResolveContext ctx) {
            fire.apply(ctx);
        }

        /**
         * Compares by reference, so the trait is skipped only when the input is the same object
         * that alwaysTrue() returns here. Any other predicate, including a required input, adds a
         * SurvivesOnTrait.
         */
        final void survivesOn(ResolveContext ctx) {
            if (SURVIVES_ON == null) return;
            BlockPredicate predicate = ctx.input(SURVIVES_ON);
            if (predicate != BlockPredicate.alwaysTrue()) ctx.addTrait(new SurvivesOnTrait(predicate));
        }

        /**
         * Example: the pad kind's default 0.65 adds COMPOSTABLE with chance 0.65, while 0 or a
         * negative value adds nothing.
         */
        final void compost(ResolveContext ctx) {
            float chance = ctx.input(COMPOST_CHANCE);
            if (chance > 0) ctx.addFlag(Flags.COMPOSTABLE.chance(chance));
        }

        /**
         * Reads the raw Supplier key, casts it, and calls get() during resolution, so a model is
         * built for each resolved block.
         */
        final void model(ResolveContext ctx) {
            ctx.addTrait(new ModelOutputTrait(ctx.<Supplier<BlockModel>>input(MODEL).get()));
        }

        /**
         * Base order: guard, plant() with the material's STRENGTH value, then the loot trait, then
         * the model.
         */
        @Override
        public void resolve(ResolveContext ctx) {
            // Only kinds built through unresolved() reach this throw.
            if (!resolves) {
                throw new UnsupportedOperationException(
                        "Kind " + id + " declares its inputs but cannot be resolved yet");
            }
            plant(ctx, ctx.value(MaterialValues.STRENGTH));
            // LOOT is non-null for every kind that uses this method, so its input is added
            // directly as a trait.
            ctx.addTrait(ctx.input(LOOT));
            model(ctx);
        }
    }

    /**
     * Leaves take strength from their own input instead of the material, which is why STRENGTH is
     * not consumed. They use friction and archetype from the material and default sapling loot
     * through KindSupport.loot.
     */
    public static final class LeavesKind extends PlantKind {
        /** Sapling the leaves drop, if any. */
        public final InputKey<Block> SAPLING;
        /** Chance of the sapling drop. */
        public final InputKey<Float> SAPLING_CHANCE;
        /**
         * Optional strength, default 0.2 hardness and 0.2 resistance, passed to plant().
         */
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
        /** Ambient particle spawn chance. */
        public final InputKey<Float> PARTICLE_CHANCE;

        /**
         * The four keys are passed as extras, so they are declared after the shared ones.
         */
        private LeavesKind(
                InputKey<Block> sapling,
                InputKey<Float> chance,
                InputKey<MaterialValues.Strength> strength,
                InputKey<Float> particleChance, KindSupport.Fire fire
        ) {
            // The null loot default makes Common.of use KindSupport.loot("plant/leaves"). Walkable
            // true and offset NONE keep leaves solid with no dynamic shape.
            super(
                    "leaves", true, Vegetation.LEAVES,
                    Common.of(
                            "leaves", false, ModelTraitLibrary::cube, BlockBehaviour.OffsetType.NONE,
                            null, true, 0.3f
                    ),
                    fire,
                    new MaterialValues.Tool[]{MaterialValues.Tool.SHEARS, MaterialValues.Tool.HOE},
                    KindSupport.consumes(
                            MaterialValues.SOUND, MaterialValues.MAP_COLOR,
                            MaterialValues.FRICTION, MaterialValues.ARCHETYPE
                    ),
                    sapling, chance, strength, particleChance
            );
            this.SAPLING = sapling;
            this.SAPLING_CHANCE = chance;
            this.STRENGTH_VALUE = strength;
            this.PARTICLE_CHANCE = particleChance;
        }

        /**
         * sapling_chance defaults to -1, which resolve treats as "no explicit chance".
         */
        static LeavesKind create() {
            // The fire is built with 30 and 60 here, unlike the other kinds.
            return new LeavesKind(
                    KindSupport.optionalBlock("plant/leaves/sapling"),
                    InputKey.optional(C, "plant/leaves/sapling_chance", Float.class, Codec.FLOAT, -1f),
                    InputKey.optional(
                            C, "plant/leaves/strength", MaterialValues.Strength.class,
                            MaterialValues.Strength.CODEC, new MaterialValues.Strength(0.2f, 0.2f)
                    ),
                    InputKey.optional(C, "plant/leaves/particle_chance", Float.class, Codec.FLOAT, 0.01f),
                    KindSupport.Fire.of("plant/leaves", null, 30, 60)
            );
        }

        /**
         * Replaces the base resolve without calling it, so the resolves guard is skipped and loot
         * goes through KindSupport.loot with a computed default.
         */
        @Override
        public void resolve(ResolveContext ctx) {
            // Runs the shared plant steps with the leaves' own strength input.
            plant(ctx, ctx.input(STRENGTH_VALUE));
            KindSupport.ocelotOrParrotValidSpawn(ctx);
            KindSupport.neverSuffocating(ctx);
            KindSupport.neverViewBlocking(ctx);
            KindSupport.neverRedstoneConductor(ctx);

            // Exact float comparison. With the category's 0.6 nothing is written; a material with
            // 0.98 writes friction 0.98 under the "friction" property key.
            float friction = ctx.value(MaterialValues.FRICTION);
            if (friction != DEFAULT_FRICTION) ctx.properties().write("friction", p -> p.friction(friction));

            // Uses the material's ARCHETYPE value, which this kind consumes.
            ctx.addTrait(new ArchetypeTrait(ctx.value(MaterialValues.ARCHETYPE)));

            // A missing sapling becomes null for the loot builders below.
            Block sapling = KindSupport.block(ctx, SAPLING).orElse(null);
            float chance = ctx.input(SAPLING_CHANCE);
            // A chance below zero, such as the default -1, selects dropLeaves(sapling). Any other
            // value, 0 included, selects dropLeaves(chance, sapling); 0.05 gives dropLeaves(0.05,
            // sapling).
            KindSupport.loot(ctx, LOOT, chance < 0
                    ? LootOutputTrait.dropLeaves(sapling)
                    : LootOutputTrait.dropLeaves(chance, sapling));

            // The model comes last, as in the base resolve.
            model(ctx);
        }
    }

    /**
     * Gourds resolve without plant(), so they get no plant-like flag, no vegetation tags, no
     * occlusion change and no washed-away tag. They stay walkable by default.
     */
    public static final class GourdKind extends PlantKind {
        private GourdKind() {
            // Cube model, no offset, walkable, compost chance 0.65 and no mining tools.
            super(
                    "gourd", true, Vegetation.PLANT,
                    Common.of(
                            "gourd", false, ModelTraitLibrary::cube, BlockBehaviour.OffsetType.NONE,
                            LootOutputTrait.dropSelf(), true, 0.65f
                    ),
                    KindSupport.Fire.of("plant/gourd", null),
                    new MaterialValues.Tool[0],
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND, MaterialValues.MAP_COLOR)
            );
        }

        static GourdKind create() {
            return new GourdKind();
        }

        /**
         * Own resolution order: physical, push reaction, offset and collision, survival, compost,
         * fire, loot, model and then tags.
         */
        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            KindSupport.physical(
                    ctx, ctx.value(MaterialValues.STRENGTH), ctx.value(MaterialValues.SOUND),
                    MaterialValues.MAP_COLOR, false, tags
            );
            // Sets POPPED only if the context does not already report that push reaction.
            if (!ctx.states(Flags.PUSH_REACTION.of(PushReaction.POPPED))) {
                KindSupport.pushReaction(ctx, PushReaction.POPPED);
            }

            // OFFSET is read directly because Common.of always creates it for this kind.
            BlockBehaviour.OffsetType offset = ctx.input(OFFSET);
            KindSupport.offsetType(ctx, offset);
            // If WALKABLE is false the gourd loses collision but, unlike plant(), gets no
            // washed-away tag. If it is true and an offset is set, the shape becomes dynamic.
            if (!ctx.<Boolean>input(WALKABLE)) KindSupport.noCollision(ctx);
            else if (offset != BlockBehaviour.OffsetType.NONE) KindSupport.dynamicShape(ctx);

            survivesOn(ctx);
            compost(ctx);
            fire(ctx);
            ctx.addTrait(ctx.input(LOOT));
            model(ctx);
            // Holds only the tags that physical() added.
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Builds on the base resolve and adds climbing, optional ticking and optional light.
     */
    public static final class VineKind extends PlantKind {
        /** Light level emitted by the vine. */
        public final InputKey<Integer> LIGHT;
        /** Only the bottom block of a vine column emits light. */
        public final InputKey<Boolean> ONLY_BOTTOM_LIT;
        /** Whether vines tick. */
        public final InputKey<Boolean> TICKS;

        /**
         * The three keys are passed as extras, after the shared ones.
         */
        private VineKind(
                InputKey<Integer> light,
                InputKey<Boolean> bottom, InputKey<Boolean> ticks
        ) {
            // Loot is silk-touch-or-hoe-or-shears, the offset is XZ, and hoe and shears add
            // mineable tags.
            super(
                    "vine", true, Vegetation.VINE,
                    Common.of(
                            "vine", false, ModelTraitLibrary::cubeWithFlatItem,
                            BlockBehaviour.OffsetType.XZ,
                            LootOutputTrait.dropSilkTouchOrHoeOrShears(), false, 0.1f
                    ),
                    KindSupport.Fire.of("plant/vine", null),
                    new MaterialValues.Tool[]{MaterialValues.Tool.HOE, MaterialValues.Tool.SHEARS},
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND, MaterialValues.MAP_COLOR),
                    light, bottom, ticks
            );
            this.LIGHT = light;
            this.ONLY_BOTTOM_LIT = bottom;
            this.TICKS = ticks;
        }

        /**
         * Defaults: light 0, so no light property is written; bottom-only lighting off; ticking
         * on.
         */
        static VineKind create() {
            return new VineKind(
                    InputKey.optional(C, "plant/vine/light", Integer.class, Codec.INT, 0),
                    InputKey.optional(C, "plant/vine/only_bottom_lit", Boolean.class, Codec.BOOL, false),
                    InputKey.optional(C, "plant/vine/ticks", Boolean.class, Codec.BOOL, true)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // Base steps run first, so the traits below are added after loot and model.
            super.resolve(ctx);
            // Every vine is climbable.
            ctx.addTrait(Flags.CLIMBABLE.trait());

            // Ticking is added as a trait here, matching SaplingKind and AquaticKind.
            if (ctx.<Boolean>input(TICKS)) ctx.addTrait(Flags.TICKING.trait());

            // Only a positive light writes the "light_level" property. The captured locals are
            // final values for the lambda.
            int light = ctx.input(LIGHT);
            if (light > 0) {
                boolean bottom = ctx.input(ONLY_BOTTOM_LIT);
                // With only_bottom_lit, states with BlockProperties.TRIPLE_SHAPE light only their
                // BOTTOM segment; states without it emit the full light. Example: light 10 gives
                // 10 on the BOTTOM segment and 0 on the others.
                ctx.properties().write(
                        "light_level",
                        p -> p.lightLevel(state -> bottom && state.hasProperty(BlockProperties.TRIPLE_SHAPE)
                                ? (state.getValue(BlockProperties.TRIPLE_SHAPE) == BlockProperties.TripleShape.BOTTOM
                                ? light
                                : 0)
                                : light
                        )
                );
            }
        }
    }

    /**
     * Uses its own strength input and optional occlusion, and does not call plant(), so it gets no
     * plant-like flag, vegetation tags or tool tags.
     */
    public static final class StalkKind extends PlantKind {
        /**
         * Default 0.4 hardness and 0.4 resistance. It replaces the material's STRENGTH, which is
         * not consumed.
         */
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
        /**
         * With the default false, noOcclusion is applied.
         */
        public final InputKey<Boolean> OCCLUDES;
        /**
         * Default true. The flag is added through addFlag, unlike the trait used by VineKind.
         */
        public final InputKey<Boolean> TICKS;

        private StalkKind(
                InputKey<MaterialValues.Strength> strength,
                InputKey<Boolean> occludes, InputKey<Boolean> ticks
        ) {
            // Cross model, no offset, walkable, compost chance 0.5 and drop-self loot.
            super(
                    "stalk", true, Vegetation.PLANT,
                    Common.of(
                            "stalk", false, ModelTraitLibrary::crossPlant,
                            BlockBehaviour.OffsetType.NONE,
                            LootOutputTrait.dropSelf(), true, 0.5f
                    ),
                    KindSupport.Fire.of("plant/stalk", null),
                    new MaterialValues.Tool[0],
                    KindSupport.consumes(MaterialValues.SOUND, MaterialValues.MAP_COLOR),
                    strength, occludes, ticks
            );
            this.STRENGTH_VALUE = strength;
            this.OCCLUDES = occludes;
            this.TICKS = ticks;
        }

        /**
         * Creates the three extra keys under "plant/stalk/".
         */
        static StalkKind create() {
            return new StalkKind(
                    InputKey.optional(
                            C, "plant/stalk/strength", MaterialValues.Strength.class,
                            MaterialValues.Strength.CODEC, new MaterialValues.Strength(0.4f, 0.4f)
                    ),
                    InputKey.optional(C, "plant/stalk/occludes", Boolean.class, Codec.BOOL, false),
                    InputKey.optional(C, "plant/stalk/ticks", Boolean.class, Codec.BOOL, true)
            );
        }

        /**
         * Mirrors plant() but with optional occlusion and a push reaction set only when absent.
         */
        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            KindSupport.physical(
                    ctx, ctx.input(STRENGTH_VALUE), ctx.value(MaterialValues.SOUND),
                    MaterialValues.MAP_COLOR, false, tags
            );
            if (!ctx.<Boolean>input(OCCLUDES)) KindSupport.noOcclusion(ctx);
            // Sets POPPED only if the context does not already report it.
            if (!ctx.states(Flags.PUSH_REACTION.of(PushReaction.POPPED))) {
                KindSupport.pushReaction(ctx, PushReaction.POPPED);
            }

            BlockBehaviour.OffsetType offset = ctx.input(OFFSET);
            KindSupport.offsetType(ctx, offset);
            if (ctx.<Boolean>input(VALID_SPAWN)) KindSupport.alwaysValidSpawn(ctx);
            // Example: the defaults (walkable, offset NONE) keep collision with no dynamic shape.
            // Turning walkable off removes collision and adds the washed-away tag.
            if (!ctx.<Boolean>input(WALKABLE)) {
                KindSupport.noCollision(ctx);
                tags.block(BlockTags.WASHED_AWAY_BY_FLUIDS);
            } else if (offset != BlockBehaviour.OffsetType.NONE) {
                KindSupport.dynamicShape(ctx);
            }
            if (ctx.<Boolean>input(TICKS)) ctx.addFlag(Flags.TICKING);

            // Same trailing steps as the gourd: survival, compost, fire, loot, model and tags.
            survivesOn(ctx);
            compost(ctx);
            fire(ctx);
            ctx.addTrait(ctx.input(LOOT));
            model(ctx);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Saplings require a survives_on predicate, add the sapling tags, and use the hoe for the
     * mineable tag.
     */
    public static final class SaplingKind extends PlantKind {
        public final InputKey<Boolean> TICKS;
        /** Trees this sapling can grow. */
        public final InputKey<List> TREES;
        /** Mega tree variants. */
        public final InputKey<List> MEGA_TREES;

        /**
         * The three keys are passed as extras.
         */
        private SaplingKind(
                InputKey<Boolean> ticks,
                InputKey<List> trees,
                InputKey<List> megaTrees
        ) {
            // The true flag makes survives_on a required key.
            super(
                    "sapling", true, Vegetation.SAPLING,
                    Common.of(
                            "sapling", true, ModelTraitLibrary::crossPlant,
                            BlockBehaviour.OffsetType.XZ,
                            LootOutputTrait.dropSelf(), false, 0.1f
                    ),
                    KindSupport.Fire.of("plant/sapling", null),
                    new MaterialValues.Tool[]{MaterialValues.Tool.HOE},
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND, MaterialValues.MAP_COLOR),
                    ticks, trees, megaTrees
            );
            this.TICKS = ticks;
            this.TREES = trees;
            this.MEGA_TREES = megaTrees;
        }

        /**
         * Ticking defaults to true and both tree lists default to empty.
         */
        static SaplingKind create() {
            return new SaplingKind(
                    InputKey.optional(C, "plant/sapling/ticks", Boolean.class, Codec.BOOL, true),
                    InputKey.optional(C, "plant/sapling/trees", List.class, InputCodecs.IDENTIFIERS, List.of()),
                    InputKey.optional(C, "plant/sapling/mega_trees", List.class, InputCodecs.IDENTIFIERS, List.of())
            );
        }

        /**
         * Adds ticking after the base steps.
         */
        @Override
        public void resolve(ResolveContext ctx) {
            super.resolve(ctx);
            if (ctx.<Boolean>input(TICKS)) ctx.addTrait(Flags.TICKING.trait());
        }
    }

    /**
     * Ground plant that also consumes FAMILY, so extraTags can read it.
     */
    public static final class AttachedKind extends PlantKind {
        private AttachedKind() {
            // Cross model, XZ offset, not walkable and drop-self loot.
            super(
                    "attached", true, Vegetation.PLANT,
                    Common.of(
                            "attached", false, ModelTraitLibrary::crossPlant,
                            BlockBehaviour.OffsetType.XZ,
                            LootOutputTrait.dropSelf(), false, 0.1f
                    ),
                    KindSupport.Fire.of("plant/attached", null),
                    new MaterialValues.Tool[0],
                    KindSupport.consumes(
                            MaterialValues.STRENGTH, MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR, MaterialValues.FAMILY
                    )
            );
        }

        static AttachedKind create() {
            return new AttachedKind();
        }

        /**
         * Called from plant() after the vegetation tags.
         */
        @Override
        void extraTags(ResolveContext ctx, TagsTrait.Builder tags) {
            // Example: a block using the MUSHROOM material instance, whose FAMILY is FUNGAL, gets
            // the mushrooms item tag.
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.FUNGAL) {
                tags.item(ItemTags.MUSHROOMS);
            }
        }
    }

    /**
     * Has two paths: a plant-like fungus through the base resolve, or a body that skips the plant
     * steps.
     */
    public static final class FungusKind extends PlantKind {
        /** Resolves as a solid fungus body instead of a plant. */
        public final InputKey<Boolean> BODY;
        /** Whether the item gets the mushrooms item tag. */
        public final InputKey<Boolean> MUSHROOM_ITEM;

        private FungusKind(
                InputKey<Boolean> body,
                InputKey<Boolean> mushroomItem
        ) {
            // ARCHETYPE is consumed for the body path only.
            super(
                    "fungus", true, Vegetation.PLANT,
                    Common.of(
                            "fungus", false, ModelTraitLibrary::crossPlant,
                            BlockBehaviour.OffsetType.NONE,
                            LootOutputTrait.dropSelf(), false, 0.1f
                    ),
                    KindSupport.Fire.of("plant/fungus", null),
                    new MaterialValues.Tool[0],
                    KindSupport.consumes(
                            MaterialValues.STRENGTH, MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR, MaterialValues.ARCHETYPE
                    ),
                    body, mushroomItem
            );
            this.BODY = body;
            this.MUSHROOM_ITEM = mushroomItem;
        }

        /**
         * Body defaults to false and mushroom_item to true.
         */
        static FungusKind create() {
            return new FungusKind(
                    InputKey.optional(C, "plant/fungus/body", Boolean.class, Codec.BOOL, false),
                    InputKey.optional(C, "plant/fungus/mushroom_item", Boolean.class, Codec.BOOL, true)
            );
        }

        /**
         * Runs only on the plant path, since the body path never calls plant().
         */
        @Override
        void extraTags(ResolveContext ctx, TagsTrait.Builder tags) {
            if (ctx.<Boolean>input(MUSHROOM_ITEM)) {
                tags.item(ItemTags.MUSHROOMS);
            }
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // The body input decides between the two paths.
            boolean body = ctx.input(BODY);
            if (!body) {
                // The plant path: base steps including extraTags, loot and model.
                super.resolve(ctx);
                return;
            }

            // The body path skips occlusion, push reaction, offset, collision, survival and
            // vegetation tags.
            TagsTrait.Builder tags = TagsTrait.builder();
            KindSupport.physical(
                    ctx, ctx.value(MaterialValues.STRENGTH), ctx.value(MaterialValues.SOUND),
                    MaterialValues.MAP_COLOR, false, tags
            );
            // Like leaves, the body gets its archetype from the material.
            ctx.addTrait(new ArchetypeTrait(ctx.value(MaterialValues.ARCHETYPE)));
            compost(ctx);
            fire(ctx);
            ctx.addTrait(ctx.input(LOOT));
            model(ctx);
            // Holds only the tags from physical().
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Water plant with the water-plant vegetation tags and optional ticking.
     */
    public static final class AquaticKind extends PlantKind {
        public final InputKey<Boolean> TICKS;
        /**
         * Defaults to "water" in the default namespace.
         */
        public final InputKey<Identifier> FLUID;
        /**
         * Defaults to "air" in the default namespace.
         */
        public final InputKey<Identifier> PARTNER;

        private AquaticKind(
                InputKey<Boolean> ticks,
                InputKey<Identifier> fluid,
                InputKey<Identifier> partner
        ) {
            // Cross model, XZ offset, not walkable and drop-self loot.
            super(
                    "aquatic", true, Vegetation.WATER_PLANT,
                    Common.of(
                            "aquatic", false, ModelTraitLibrary::crossPlant,
                            BlockBehaviour.OffsetType.XZ,
                            LootOutputTrait.dropSelf(), false, 0.1f
                    ),
                    KindSupport.Fire.of("plant/aquatic", null),
                    new MaterialValues.Tool[0],
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND, MaterialValues.MAP_COLOR),
                    ticks, fluid, partner
            );
            this.TICKS = ticks;
            this.FLUID = fluid;
            this.PARTNER = partner;
        }

        /**
         * Ticking is off by default, unlike VineKind and SaplingKind.
         */
        static AquaticKind create() {
            return new AquaticKind(
                    InputKey.optional(C, "plant/aquatic/ticks", Boolean.class, Codec.BOOL, false),
                    InputKey.optional(
                            C, "plant/aquatic/fluid", Identifier.class, Identifier.CODEC,
                            Identifier.withDefaultNamespace("water")
                    ),
                    InputKey.optional(
                            C, "plant/aquatic/partner", Identifier.class, Identifier.CODEC,
                            Identifier.withDefaultNamespace("air")
                    )
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // Base steps first, then ticking is added only when the input is true.
            super.resolve(ctx);
            if (ctx.<Boolean>input(TICKS)) ctx.addTrait(Flags.TICKING.trait());
        }
    }

}
