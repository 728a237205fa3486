/*
 * Registers the plant category, three material instances and a set of plant kinds that turn bound
 * inputs and material values into block properties, flags, tags and traits when a block is
 * resolved. Each kind gets its shared input keys from a Common record declared under plant/<path>;
 * declare() merges them with the fire binding's inputs and any kind-specific extras and passes the
 * list to the Kind superclass. PlantKind.resolve runs plant() for the shared setup and then adds
 * loot and model. Subclasses either call super.resolve and add flags, or replace it with their own
 * sequence of the same helpers. Static fields initialise top to bottom, so CATEGORY exists before
 * any kind constructor reads Plant.CATEGORY.
 */
package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.api.BlockProperties;
import de.seltavel.wover.block.api.model.BlockModel;
import de.seltavel.wover.block.api.model.ModelTraitLibrary;
import de.seltavel.wover.block.api.plants.HangingPlantBlock;
import de.seltavel.wover.block.api.plants.StandingPlantBlock;
import de.seltavel.wover.block.api.plants.StandingVineBlock;
import de.seltavel.wover.block.impl.classify.ArchetypeTrait;
import de.seltavel.wover.block.impl.classify.KindSupport;
import de.seltavel.wover.block.impl.classify.LightTrait;
import de.seltavel.wover.block.impl.classify.LootOutputTrait;
import de.seltavel.wover.block.impl.classify.ModelOutputTrait;
import de.seltavel.wover.block.impl.classify.TagsTrait;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.tag.api.predefined.CommonBlockTags;
import de.seltavel.wover.tag.api.predefined.CommonItemTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockItemTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GlowLichenBlock;
import net.minecraft.world.level.block.LilyPadBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Static holder for the registrations below; the private constructor keeps it from being
 * instantiated.
 */
public final class Plant {
    /** Default friction of the plant category; leaves only write a differing friction. */
    private static final float DEFAULT_FRICTION = 0.6F;

    /**
     * Chooses which tag set vegetationTags adds; each PlantKind keeps one value for its whole
     * life.
     */
    private enum Vegetation {PLANT, WATER_PLANT, VINE, SAPLING, LEAVES}

    /**
     * Declares an optional model input at base + "/model" with the given supplier as its default.
     * The key uses the raw Supplier class, so model(ctx) has to cast the supplied value to
     * BlockModel.
     */
    private static InputKey<Supplier> model(String base, Supplier<BlockModel> model) {
        return InputKey.optional(LibWoverSets.C, base + "/model", Supplier.class, InputCodecs.MODEL, model);
    }

    /**
     * The plant category; its friction defaults to {@link #DEFAULT_FRICTION}.
     */
    public static final Category CATEGORY = Category.register(LibWoverSets.C, "plant")
            .value(MaterialValues.FRICTION, DEFAULT_FRICTION)
            .register();

    /**
     * Fungal material instance with the shroomlight sound.
     */
    public static final MaterialInstance SHROOMLIGHT = Material.FUNGAL
            .instance(LibWoverSets.C, "shroomlight")
            .value(MaterialValues.SOUND, SoundType.SHROOMLIGHT)
            .register();

    /**
     * Plant material instance for water-resident plants: wet-grass sound and
     * water map color.
     */
    public static final MaterialInstance WATER_PLANT = Material.PLANT
            .instance(LibWoverSets.C, "water_plant")
            .value(MaterialValues.SOUND, SoundType.WET_GRASS)
            .value(MaterialValues.MAP_COLOR, MapColor.WATER)
            .register();

    /**
     * Plant material instance for mushrooms: shelf-mushroom sound, not
     * flammable, fungal family.
     */
    public static final MaterialInstance MUSHROOM = Material.PLANT
            .instance(LibWoverSets.C, "mushroom")
            .value(MaterialValues.SOUND, SoundType.SHELF_MUSHROOM)
            .value(MaterialValues.FLAMMABLE, false)
            .value(MaterialValues.FAMILY, MaterialValues.Family.FUNGAL)
            .register();

    /**
     * These kinds are built while Plant is initialised; the identity checks in replacedByTrees and
     * extraTags compare against these fields only at resolve time, when the fields are already
     * set.
     */
    public static final LeavesKind LEAVES = LeavesKind.create();
    public static final SaplingKind SAPLING = SaplingKind.create();
    /**
     * Registered against SAPLING, so it depends on SAPLING being declared, and therefore
     * initialised, on the line above it.
     */
    public static final Variant HANGING = Variant.register(
            LibWoverSets.C, "plant/sapling/hanging", SAPLING
    );
    public static final FlowerKind FLOWER = FlowerKind.create();
    /**
     * GRASS and CROP come from standing(): a StandingPlantBlock whose survives_on input is
     * required.
     */
    public static final PlantKind GRASS = PlantKind.standing("grass");
    public static final PlantKind CROP = PlantKind.standing("crop");
    public static final GourdKind GOURD = GourdKind.create();
    public static final VineKind VINE = VineKind.create();
    public static final StalkKind STALK = StalkKind.create();
    /**
     * COVER and PAD drop some Common keys (see Common.multiface and Common.pad), so the null
     * checks in plant() and survivesOn matter for them.
     */
    public static final PlantKind COVER = PlantKind.cover();
    public static final PlantKind PAD = PlantKind.pad();
    public static final AttachedKind ATTACHED = AttachedKind.create();
    public static final FungusKind FUNGUS = FungusKind.create();
    public static final AquaticKind AQUATIC = AquaticKind.create();
    /**
     * ROOT's survival predicate is optional and defaults to always true; in that case survivesOn
     * adds no trait.
     */
    public static final PlantKind ROOT = PlantKind.of("root", false);
    /**
     * BERRY declares its inputs like the other ground kinds, but its resolve throws
     * UnsupportedOperationException.
     */
    public static final PlantKind BERRY = PlantKind.unresolved("berry", false);
    public static final PottedKind POTTED = PottedKind.create();

    private Plant() {
    }

    /**
     * Base kind for plants; resolves the shared plant inputs into block
     * properties, tags and traits.
     */
    public static class PlantKind extends Kind {
        /**
         * Checked only by PlantKind.resolve; only unresolved() passes false, and subclasses that
         * override resolve without calling super never read it.
         */
        private final boolean resolves;
        /**
         * Drives the switch in vegetationTags.
         */
        private final Vegetation vegetation;
        /**
         * Its inputs go first in the declared key list, and fire(ctx) applies it during
         * resolution.
         */
        private final KindSupport.Fire fire;
        /**
         * plant() adds one mineable tag for each tool in this array; an empty array adds none.
         */
        private final MaterialValues.Tool[] tools;
        /**
         * SURVIVES_ON is null for the cover and pad kinds, and OFFSET and WALKABLE are null for
         * cover. Code that reads them must check for null, as plant() and survivesOn do. The other
         * keys are set for every kind.
         */
        public final InputKey<BlockPredicate> SURVIVES_ON;
        public final InputKey<Supplier> MODEL;
        public final InputKey<BlockBehaviour.OffsetType> OFFSET;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<Boolean> WALKABLE;
        public final InputKey<ValidSpawn> VALID_SPAWN;
        public final InputKey<Boolean> SEED;
        public final InputKey<Float> COMPOST_CHANCE;

      /** The input keys every plant kind shares; survives, offset and
       * walkable may be {@code null}. */
      record Common(InputKey<BlockPredicate> survives, InputKey<Supplier> model,
                    InputKey<BlockBehaviour.OffsetType> offset,
                    InputKey<LootOutputTrait> loot, InputKey<Boolean> walkable,
                    InputKey<ValidSpawn> validSpawn, InputKey<Boolean> seed,
                    InputKey<Float> compost) {
        /** Declares the shared inputs under {@code plant/<path>}. The
         * survival predicate is required when {@code survivalRequired},
         * otherwise it defaults to always true. Without a default loot the
         * loot key comes from {@link KindSupport#loot(String)}. */
        static Common of(String path, boolean survivalRequired,
                         Supplier<BlockModel> model,
                         BlockBehaviour.OffsetType offset,
                         @org.jetbrains.annotations.Nullable LootOutputTrait loot,
                         boolean walkable, float compost) {
          // Every shared key path starts with this prefix, e.g. "plant/flower/survives_on".
          String base = "plant/" + path;
          // Arguments follow the record's component order. A required survival key has no default
          // and must be bound; an optional one falls back to BlockPredicate.alwaysTrue(). Passing
          // a null loot hands key creation to KindSupport.loot(base), which leaves uses.
          return new Common(
                  survivalRequired
                          ? InputKey.required(LibWoverSets.C, base + "/survives_on",
                          BlockPredicate.class, BlockPredicate.CODEC)
                          : InputKey.optional(LibWoverSets.C, base + "/survives_on",
                          BlockPredicate.class, BlockPredicate.CODEC, BlockPredicate.alwaysTrue()),
                  Plant.model(base, model),
                  InputKey.optional(LibWoverSets.C, base + "/offset",
                          BlockBehaviour.OffsetType.class,
                          WoverCodecs.enumOf(BlockBehaviour.OffsetType.class), offset),
                  loot == null
                          ? KindSupport.loot(base)
                          : InputKey.optional(LibWoverSets.C, base + "/loot",
                          LootOutputTrait.class, InputCodecs.LOOT, loot),
                  InputKey.optional(LibWoverSets.C, base + "/walkable",
                          Boolean.class, Codec.BOOL, walkable),
                  InputKey.optional(LibWoverSets.C, base + "/valid_spawn",
                          ValidSpawn.class, ValidSpawn.CODEC, ValidSpawn.NONE),
                  InputKey.optional(LibWoverSets.C, base + "/seed",
                          Boolean.class, Codec.BOOL, false),
                  InputKey.optional(LibWoverSets.C, base + "/compost_chance",
                          Float.class, Codec.FLOAT, compost));
        }

        /** Multiface common block: no survival predicate, offset or walkable input. */
        static Common multiface(String path, Supplier<BlockModel> model,
                                LootOutputTrait loot, float compost) {
          // Builds a full Common with walkable false and offset NONE, then keeps only the model,
          // loot, valid-spawn, seed and compost keys. The nulled keys are never passed to
          // declare(), so those three inputs are not declared for the kind.
          Common c = of(path, false, model, BlockBehaviour.OffsetType.NONE, loot, false, compost);
          return new Common(null, c.model, null, c.loot, null, c.validSpawn, c.seed, c.compost);
        }

        /** Pad common block: walkable by default, no survival predicate. */
        static Common pad(String path, Supplier<BlockModel> model,
                          LootOutputTrait loot, float compost) {
          // Keeps the walkable key, created here with default true, and the offset key with
          // default NONE. Only the survival key is dropped.
          Common c = of(path, false, model, BlockBehaviour.OffsetType.NONE, loot, true, compost);
          return new Common(null, c.model, c.offset, c.loot, c.walkable,
                  c.validSpawn, c.seed, c.compost);
        }
      }

        /**
         * Delegates with a factory that ignores the context and builds a plain Block from the
         * properties.
         */
        PlantKind(String path, boolean resolves, Vegetation vegetation,
                  Common common, KindSupport.Fire fire, MaterialValues.Tool[] tools,
                  Set<ValueKey<?>> consumes, InputKey<?>... extra) {
          this(path, (p, c) -> new Block(p), resolves, vegetation, common, fire,
                  tools, consumes, extra);
        }

        /**
         * declare() runs inside the super call, before any field of this object is assigned, so it
         * may use only its arguments and not instance fields.
         */
        PlantKind(String path, BlockCreator factory, boolean resolves, Vegetation vegetation,
                  Common common, KindSupport.Fire fire, MaterialValues.Tool[] tools,
                  Set<ValueKey<?>> consumes, InputKey<?>... extra) {
            // The kind id is "plant/" + path, the same prefix Common.of uses for its key paths, so
            // a kind's inputs sit under its own id.
            super(LibWoverSets.C, "plant/" + path, Plant.CATEGORY, factory,
                    declare(common, fire, extra), consumes);
            // These copies may be null, as described on SURVIVES_ON; the kind keeps the same key
            // instances that were declared, so ctx.input(...) looks up exactly those keys.
            this.SURVIVES_ON = common.survives;
            this.MODEL = common.model;
            this.OFFSET = common.offset;
            this.LOOT = common.loot;
            this.WALKABLE = common.walkable;
            this.VALID_SPAWN = common.validSpawn;
            this.SEED = common.seed;
            this.COMPOST_CHANCE = common.compost;
            this.resolves = resolves;
            this.vegetation = vegetation;
            this.fire = fire;
            this.tools = tools;
        }

        /**
         * Builds the declared input list in a fixed order: fire inputs, survives_on, model,
         * offset, loot, walkable, valid_spawn, seed, compost_chance, then extras. Null keys are
         * skipped. For the cover kind the result holds fire inputs, model, loot, valid_spawn,
         * seed, compost_chance and nothing else.
         */
        private static List<InputKey<?>> declare(Common common, KindSupport.Fire fire, InputKey<?>[] extra) {
            // Copies the fire inputs into a new mutable list so the adds below do not touch the
            // collection the fire binding returned.
            var keys = new ArrayList<InputKey<?>>(fire.inputs());
            if (common.survives != null) keys.add(common.survives);
            keys.add(common.model);
            if (common.offset != null) keys.add(common.offset);
            if (common.loot != null) keys.add(common.loot);
            if (common.walkable != null) keys.add(common.walkable);
            keys.add(common.validSpawn);
            keys.add(common.seed);
            keys.add(common.compost);
            // Kind-specific keys such as the flower particle inputs or the sapling tree lists are
            // appended last.
            keys.addAll(List.of(extra));
            return keys;
        }

        /**
         * Applies the shared plant setup with the given strength: physical
         * values, occlusion, push reaction, offset, spawn, collision, tags,
         * survival, compost and fire. Loot and model are left to the caller.
         */
        protected final void plant(ResolveContext ctx, MaterialValues.Strength strength) {
            // One builder collects tags from physical(), vegetationTags, extraTags and the tool
            // loop; it is added as a single trait only at the end, so every tag must be put in
            // before that last step.
            TagsTrait.Builder tags = TagsTrait.builder();
            // The strength comes from the caller: PlantKind.resolve passes the material value and
            // LeavesKind passes its own input. The sound is read from the material value here.
            KindSupport.physical(ctx, strength, ctx.value(MaterialValues.SOUND),
                    MaterialValues.MAP_COLOR, false, tags);
            KindSupport.noOcclusion(ctx);
            KindSupport.pushReaction(ctx, PushReaction.POPPED);
            // The cover kind has no offset key, so it is treated as NONE.
            BlockBehaviour.OffsetType offset = OFFSET == null
                    ? BlockBehaviour.OffsetType.NONE : ctx.input(OFFSET);
            // The offset chosen above also decides the collision branch below.
            KindSupport.offsetType(ctx, offset);
            KindSupport.validSpawn(ctx, ctx.input(VALID_SPAWN));
            // Plants that are not walkable get no collision, wash away in fluids and, for grass,
            // root and flowers, may be replaced by trees and mushrooms. A walkable plant with
            // offset NONE, such as the pad by default or leaves, gets none of these and keeps its
            // normal shape.
            if (WALKABLE == null || !ctx.input(WALKABLE)) {
                KindSupport.noCollision(ctx);
                tags.block(BlockTags.WASHED_AWAY_BY_FLUIDS);
                // replacedByTrees is checked only in the no-collision branch, so a walkable grass
                // is not tagged as replaceable.
                if (replacedByTrees()) tags.block(
                        BlockTags.REPLACEABLE_BY_TREES,
                        BlockTags.REPLACEABLE_BY_MUSHROOMS
                );
            } else if (offset != BlockBehaviour.OffsetType.NONE) {
                // walkable plants with an offset need a dynamic shape
                KindSupport.dynamicShape(ctx);
            }
            // Vegetation tags run before kind extras; both only add to the builder, so their order
            // does not change the final tag set.
            vegetationTags(ctx, tags);
            extraTags(ctx, tags);
            // Example: any segmented plant gets INSIDE_STEP_SOUND_BLOCKS here; the pad kind also
            // adds that tag in extraTags.
            if (ctx.isOfForm(BlockForm.SEGMENTED)) tags.block(BlockTags.INSIDE_STEP_SOUND_BLOCKS);
            // Example: the vine kind lists HOE and SHEARS, so it gets two mineable tags.
            for (MaterialValues.Tool tool : tools) tags.block(KindSupport.mineable(tool));
            // Survival, compost and fire each read their own input or binding and do not depend on
            // the tags gathered above.
            survivesOn(ctx);
            compost(ctx);
            fire(ctx);
            // Added last so that all tags from the steps above are included.
            ctx.addTrait(tags.build());
        }

        /**
         * Whether trees and mushrooms may replace this plant when it has no
         * collision.
         */
        boolean replacedByTrees() {
            // Compares by identity with the static fields, so only those two instances match here;
            // FlowerKind overrides this to return true.
            return this == Plant.GRASS || this == Plant.ROOT;
        }

        /**
         * Adds the plant-like flag and the tags of this kind's vegetation;
         * seeds additionally get the seed tags.
         */
        final void vegetationTags(ResolveContext ctx, TagsTrait.Builder tags) {
            // Every kind that reaches vegetationTags is flagged plant-like; kinds whose resolve
            // skips plant(), such as gourd, stalk and fungus bodies, never call it.
            ctx.addFlag(Flags.PLANT_LIKE);
            // Read once before the switch. A seed of vegetation PLANT gets only the seed tags; a
            // seed sapling, for example, gets both the sapling tags and the seed tags.
            boolean seed = ctx.input(SEED);
            switch (vegetation) {
                case PLANT -> {
                    // seeds get their own tags below
                    if (!seed) tags.block(CommonBlockTags.PLANT, BlockTags.SWORD_EFFICIENT);
                }
                // Water plants keep their water-plant tag whether or not they are seeds; only the
                // PLANT case checks seed.
                case WATER_PLANT -> tags.block(CommonBlockTags.WATER_PLANT, BlockTags.SWORD_EFFICIENT);
                case VINE -> tags.block(CommonBlockTags.VINES, BlockTags.SWORD_EFFICIENT);
                case SAPLING -> tags
                        .block(BlockTags.SAPLINGS, CommonBlockTags.SAPLINGS)
                        .item(ItemTags.SAPLINGS, CommonItemTags.SAPLINGS);
                case LEAVES -> tags
                        .block(BlockTags.LEAVES, CommonBlockTags.LEAVES, BlockTags.SWORD_EFFICIENT)
                        .item(ItemTags.LEAVES, CommonItemTags.LEAVES);
            }
            // A seed gets SWORD_EFFICIENT here, so a PLANT seed ends up with the same sword tag
            // the skipped plant tags would have given it.
            if (seed) tags.block(CommonBlockTags.SEEDS, BlockTags.SWORD_EFFICIENT).item(CommonItemTags.SEEDS);
        }

      /** Kind-specific tags beyond the vegetation table (crops, pads). */
      void extraTags(ResolveContext ctx, TagsTrait.Builder tags) {
            // Identity comparisons select the crop and pad kinds; other kinds that do not override
            // this method add nothing.
            if (this == Plant.CROP) {
                tags.block(BlockTags.CROPS, BlockTags.MAINTAINS_FARMLAND);
            } else if (this == Plant.PAD) {
                tags.block(BlockTags.INSIDE_STEP_SOUND_BLOCKS);
                // Safe to read without a null check, because Common.pad keeps the walkable key.
                // With the default true, the pad gets FROG_PREFER_JUMP_TO.
                if (ctx.input(WALKABLE)) {
                    tags.block(BlockTags.FROG_PREFER_JUMP_TO);
                }
            }
        }

        /** Adds a survival trait unless the predicate is always true. */
        final void survivesOn(ResolveContext ctx) {
            if (SURVIVES_ON == null) return;  // multiface and pad kinds declare no survival predicate
            BlockPredicate condition = ctx.input(SURVIVES_ON);
            // The comparison is by reference, so a predicate is skipped only if it is the same
            // object that alwaysTrue() returns. The optional key's default was obtained from that
            // call.
            if (condition != BlockPredicate.alwaysTrue()) {
                ctx.addTrait(new SurvivesOnTrait(condition));
            }
        }

        /** The composter flag, with the binding's chance. */
        final void compost(ResolveContext ctx) {
            // Zero or a negative chance adds no composter flag. Example: the pad default of 0.65
            // adds COMPOSTABLE with chance 0.65, and a binding of 0 adds none.
            float chance = ctx.input(COMPOST_CHANCE);
            if (chance > 0) ctx.addFlag(Flags.COMPOSTABLE.chance(chance));
        }

        /** Applies this kind's fire binding. */
        final void fire(ResolveContext ctx) {
            fire.apply(ctx);
        }

        /** Adds the model from the model input. */
        final void model(ResolveContext ctx) {
            // Calls the bound supplier at resolve time and casts the result; a supplier that
            // yields anything other than a BlockModel fails here with ClassCastException.
            ctx.addTrait(new ModelOutputTrait((BlockModel) ctx.input(MODEL).get()));
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // Reached only by kinds built with resolves false, which in this class means BERRY;
            // the exception names the kind id.
            if (!resolves) {
                throw new UnsupportedOperationException(
                        "Kind " + id + " declares its inputs but cannot be resolved yet"
                );
            }
            // Strength is taken from the material value here; kinds with their own strength input
            // override resolve instead.
            plant(ctx, ctx.value(MaterialValues.STRENGTH));
            // Base kinds add the loot input's trait directly, after the shared setup and before
            // the model.
            ctx.addTrait(ctx.input(LOOT));
            model(ctx);
        }

        /** Ground plant with a cross model, XZ offset and self drop. */
        private static PlantKind ground(String path, BlockCreator factory,
                                boolean resolves, boolean survivalRequired) {
            // Shared recipe for the ground kinds: PLANT vegetation, cross model, XZ offset, self
            // drop, not walkable, compost 0.1, no tools, and consumption of strength, sound and
            // map colour.
            return new PlantKind(path, factory, resolves, Vegetation.PLANT,
                    Common.of(path, survivalRequired, ModelTraitLibrary::crossPlant,
                            BlockBehaviour.OffsetType.XZ, LootOutputTrait.dropSelf(), false, 0.1f),
                    KindSupport.Fire.of("plant/" + path, null), new MaterialValues.Tool[0],
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR));
        }

        /** Ground plant backed by a plain block. */
        static PlantKind of(String path, boolean survivalRequired) {
            // Uses a plain Block, so the survival predicate only becomes a SurvivesOnTrait and is
            // not tied to a standing block class.
            return ground(path, (p, c) -> new Block(p), true, survivalRequired);
        }

        /** Ground plant backed by a standing plant block with a required survival predicate. */
        static PlantKind standing(String path) {
            // StandingPlantBlock with survives_on required, so every binding of this kind has to
            // provide one.
            return ground(path, (p, c) -> new StandingPlantBlock(p), true, true);
        }

        /** Ground plant that declares its inputs but cannot be resolved yet. */
        static PlantKind unresolved(String path, boolean survivalRequired) {
            // The same shape as of(), but resolve throws; its inputs are still declared and can be
            // bound.
            return ground(path, (p, c) -> new Block(p), false, survivalRequired);
        }

        /** Lily-pad-like plant, walkable by default. */
        static PlantKind pad() {
            // LilyPadBlock with an external model and a higher compost chance of 0.65. Offset NONE
            // and walkable true mean plant() keeps its collision and adds no dynamic shape.
            return new PlantKind("pad", (p, c) -> new LilyPadBlock(p), true,
                    Vegetation.PLANT,
                    Common.pad("pad", ModelTraitLibrary::externalModel,
                            LootOutputTrait.dropSelf(), 0.65f),
                    KindSupport.Fire.of("plant/pad", null), new MaterialValues.Tool[0],
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR));
        }

        /** Multiface cover plant (glow-lichen-like), mineable with shears. */
        static PlantKind cover() {
            // GlowLichenBlock with an external model; Common.multiface removes the survival,
            // offset and walkable keys, so plant() treats it as not walkable with offset NONE.
            return new PlantKind("cover", (p, c) -> new GlowLichenBlock(p), true,
                    Vegetation.PLANT,
                    Common.multiface("cover", ModelTraitLibrary::externalModel,
                            LootOutputTrait.dropSelf(), 0.1f),
                    KindSupport.Fire.of("plant/cover", null),
                    new MaterialValues.Tool[]{MaterialValues.Tool.SHEARS},
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR));
        }
    }

    /**
     * Standing flower with particle inputs; gets the small flower tags unless
     * it is two-high or segmented.
     */
  public static final class FlowerKind extends PlantKind {
      /**
       * The five particle keys are passed to super as extra inputs so bindings can set them; the
       * defaults are in create().
       */
      public final InputKey<Identifier> PARTICLE;
      public final InputKey<Float> PARTICLE_CHANCE;
      public final InputKey<Float> PARTICLE_RADIUS;
      public final InputKey<Integer> PARTICLE_MAX_LIGHT;
      public final InputKey<List> PARTICLE_COLORS;

      private FlowerKind(InputKey<Identifier> particle,
                 InputKey<Float> chance,
                 InputKey<Float> radius,
                 InputKey<Integer> maxLight,
                 InputKey<List> colors) {
            // Standing flower block with survives_on required, cross model, XZ offset, not
            // walkable and compost 0.1, like standing().
            super("flower", (p, c) -> new StandingPlantBlock(p), true, Vegetation.PLANT,
                    Common.of("flower", true, ModelTraitLibrary::crossPlant,
                            BlockBehaviour.OffsetType.XZ, LootOutputTrait.dropSelf(), false, 0.1f),
                    KindSupport.Fire.of("plant/flower", null),
                    new MaterialValues.Tool[0],
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR),
                    particle, chance, radius, maxLight, colors);
            this.PARTICLE = particle;
            this.PARTICLE_CHANCE = chance;
            this.PARTICLE_RADIUS = radius;
            this.PARTICLE_MAX_LIGHT = maxLight;
            this.PARTICLE_COLORS = colors;
        }

            /**
             * Overrides the identity check, so a flower without collision is tagged replaceable by
             * trees and mushrooms.
             */
            @Override
            boolean replacedByTrees() {
                return true;
            }

            @Override
      void extraTags(ResolveContext ctx, TagsTrait.Builder tags) {
                // Every flower gets the flower and bee tags. Example: a two-high flower gets
                // FLOWERS and BEE_ATTRACTIVE but not SMALL_FLOWERS, and a plain single flower gets
                // both.
                tags.block(BlockTags.FLOWERS, BlockTags.BEE_ATTRACTIVE)
                        .item(BlockItemTags.FLOWERS.item(), ItemTags.BEE_FOOD);
                if (!ctx.isOfForm(BlockForm.TWO_HIGH)
                        && !ctx.isOfForm(BlockForm.SEGMENTED)) {
                    tags.block(BlockTags.SMALL_FLOWERS)
                            .item(BlockItemTags.SMALL_FLOWERS.item());
                }
            }

            /**
             * Defaults: the end_rod particle identifier, chance 0, radius 1, max light 15, and
             * colours from SparkleInputs under the flower path.
             */
            static FlowerKind create() {
                return new FlowerKind(
                        InputKey.optional(LibWoverSets.C, "plant/flower/particle", Identifier.class,
                                Identifier.CODEC, Identifier.withDefaultNamespace("end_rod")),
                        InputKey.optional(LibWoverSets.C, "plant/flower/particle_chance", Float.class,
                                Codec.FLOAT, 0f),
                        InputKey.optional(LibWoverSets.C, "plant/flower/particle_radius", Float.class,
                                Codec.FLOAT, 1f),
                        InputKey.optional(LibWoverSets.C, "plant/flower/particle_max_light", Integer.class,
                                Codec.INT, 15),
                        SparkleInputs.colors("plant/flower"));
            }
        }

    /**
     * Leaves: strength from their own input, sapling drop with an optional
     * chance (a negative chance uses the default leaves drop), mineable with
     * shears and hoe. Friction is only written when it differs from
     * {@link #DEFAULT_FRICTION}.
     */
  public static final class LeavesKind extends PlantKind {
      /**
       * Optional block that the leaves drop; resolve passes null to the loot builders when it is
       * unset.
       */
      public final InputKey<Block> SAPLING;
      /**
       * Default -1; any negative value selects the drop builder that takes no chance argument.
       */
      public final InputKey<Float> SAPLING_CHANCE;
      /**
       * Replaces the STRENGTH material value, which is why the consumed set below omits it.
       */
      public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
      public final InputKey<Float> PARTICLE_CHANCE;

      /**
       * Unlike the other kinds, the fire binding is built in create() and passed in.
       */
      private LeavesKind(InputKey<Block> sapling,
                 InputKey<Float> chance,
                 InputKey<MaterialValues.Strength> strength,
                 InputKey<Float> particleChance,
                 KindSupport.Fire fire) {
            // Null loot makes Common.of take the loot key from KindSupport.loot. Walkable is true
            // and offset NONE, so plant() neither removes collision nor adds a dynamic shape.
            // Friction and archetype are consumed because resolve reads them.
            super("leaves", true, Vegetation.LEAVES,
                    Common.of("leaves", false, ModelTraitLibrary::cube,
                            BlockBehaviour.OffsetType.NONE, null, true, 0.3f),
                    fire,
                    new MaterialValues.Tool[]{MaterialValues.Tool.SHEARS, MaterialValues.Tool.HOE},
                    KindSupport.consumes(MaterialValues.SOUND, MaterialValues.MAP_COLOR,
                            MaterialValues.FRICTION, MaterialValues.ARCHETYPE),
                    sapling, chance, strength, particleChance);
            this.SAPLING = sapling;
            this.SAPLING_CHANCE = chance;
            this.STRENGTH_VALUE = strength;
            this.PARTICLE_CHANCE = particleChance;
        }

            /**
             * Defaults: no sapling, sapling chance -1, strength 0.2 and 0.2, particle chance 0.01.
             */
            static LeavesKind create() {
                return new LeavesKind(
                        KindSupport.optionalBlock("plant/leaves/sapling"),
                        InputKey.optional(LibWoverSets.C, "plant/leaves/sapling_chance", Float.class,
                                Codec.FLOAT, -1f),
                        InputKey.optional(LibWoverSets.C, "plant/leaves/strength",
                                MaterialValues.Strength.class, MaterialValues.Strength.CODEC,
                                new MaterialValues.Strength(0.2f, 0.2f)),
                        InputKey.optional(LibWoverSets.C, "plant/leaves/particle_chance", Float.class,
                                Codec.FLOAT, 0.01f),
                        KindSupport.Fire.of("plant/leaves", null, 30, 60));
            }

        @Override
        public void resolve(ResolveContext ctx) {
            // Runs the shared setup with the leaves' own strength input; later calls only add to
            // what plant() has set.
            plant(ctx, ctx.input(STRENGTH_VALUE));
            // Runs after plant() has already applied the VALID_SPAWN input, so for leaves this
            // fixed value is the second call to reach the context.
            KindSupport.validSpawn(ctx, ValidSpawn.OCELOT_OR_PARROT);
            KindSupport.neverSuffocating(ctx);
            KindSupport.neverViewBlocking(ctx);
            KindSupport.neverRedstoneConductor(ctx);
            // Exact float comparison with the category default. Example: a material friction of
            // 0.98 writes a friction property, while 0.6 writes nothing and the block keeps its
            // property default.
            float friction = ctx.value(MaterialValues.FRICTION);
            if (friction != DEFAULT_FRICTION) {
                ctx.properties().write("friction", p -> p.friction(friction));
            }
            ctx.addTrait(new ArchetypeTrait(ctx.value(MaterialValues.ARCHETYPE)));
            // Empty optional becomes null, which both dropLeaves variants then receive.
            Block sapling = KindSupport.block(ctx, SAPLING).orElse(null);
            // Example: the default -1 selects dropLeaves(sapling); a binding of 0.05 selects
            // dropLeaves(0.05, sapling).
            float chance = ctx.input(SAPLING_CHANCE);
            // Unlike the base resolve, loot goes through KindSupport.loot together with the LOOT
            // key and the computed leaves drop, not as a trait added directly.
            KindSupport.loot(ctx, LOOT, chance < 0
                    ? LootOutputTrait.dropLeaves(sapling)
                    : LootOutputTrait.dropLeaves(chance, sapling));
            model(ctx);
        }
    }

    /**
     * Gourd blocks: cube model, walkable by default, archetype from their own
     * input.
     */
  public static final class GourdKind extends PlantKind {
      /**
       * Archetype comes from this input, default FAST_FLAT, and not from the material value.
       */
      public final InputKey<MaterialValues.Archetype> ARCHETYPE_VALUE;

      private GourdKind(InputKey<MaterialValues.Archetype> archetype) {
            // Cube model, offset NONE, self drop, walkable true and compost 0.65.
            super("gourd", true, Vegetation.PLANT,
                    Common.of("gourd", false, ModelTraitLibrary::cube,
                            BlockBehaviour.OffsetType.NONE, LootOutputTrait.dropSelf(), true, 0.65f),
                    KindSupport.Fire.of("plant/gourd", null), new MaterialValues.Tool[0],
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR),
                    archetype);
            this.ARCHETYPE_VALUE = archetype;
        }

            static GourdKind create() {
                return new GourdKind(InputKey.optional(LibWoverSets.C, "plant/gourd/archetype",
                        MaterialValues.Archetype.class, MaterialValues.Archetype.CODEC,
                        MaterialValues.Archetype.FAST_FLAT));
            }

        @Override
        public void resolve(ResolveContext ctx) {
            // Does not call plant(): gourds get no plant-like flag, vegetation or extra tags,
            // occlusion change, valid spawn or mineable tags, and only SWORD_EFFICIENT besides the
            // tags from physical().
            TagsTrait.Builder tags = TagsTrait.builder();
            KindSupport.physical(ctx, ctx.value(MaterialValues.STRENGTH),
                    ctx.value(MaterialValues.SOUND), MaterialValues.MAP_COLOR, false, tags);
            tags.block(BlockTags.SWORD_EFFICIENT);
            // POPPED is written only when the context does not already state it.
            if (!ctx.states(Flags.PUSH_REACTION.of(PushReaction.POPPED))) {
                KindSupport.pushReaction(ctx, PushReaction.POPPED);
            }
            // Gourds always have an offset key because they use Common.of; the default is NONE.
            BlockBehaviour.OffsetType offset = ctx.input(OFFSET);
            KindSupport.offsetType(ctx, offset);
            // With the defaults of walkable true and offset NONE, neither branch runs and the
            // block keeps full collision.
            if (!ctx.input(WALKABLE)) {
                KindSupport.noCollision(ctx);
            } else if (offset != BlockBehaviour.OffsetType.NONE) {
                KindSupport.dynamicShape(ctx);
            }
            // From here on, the archetype, survival, compost, fire, loot and model are added, and
            // the tags trait comes last so it holds SWORD_EFFICIENT.
            ctx.addTrait(new ArchetypeTrait(ctx.input(ARCHETYPE_VALUE)));
            survivesOn(ctx);
            compost(ctx);
            fire(ctx);
            ctx.addTrait(ctx.input(LOOT));
            model(ctx);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Attached plants; those of the fungal family get the mushroom item tag.
     */
  public static final class AttachedKind extends PlantKind {
      /**
       * Consumes FAMILY in addition to the usual three because extraTags reads it.
       */
      private AttachedKind() {
            super("attached", true, Vegetation.PLANT,
                    Common.of("attached", false, ModelTraitLibrary::crossPlant,
                            BlockBehaviour.OffsetType.XZ, LootOutputTrait.dropSelf(), false, 0.1f),
                    KindSupport.Fire.of("plant/attached", null), new MaterialValues.Tool[0],
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR, MaterialValues.FAMILY));
        }

            static AttachedKind create() {
                return new AttachedKind();
            }

            @Override
      void extraTags(ResolveContext ctx, TagsTrait.Builder tags) {
                // Example: a block using the MUSHROOM material instance has family FUNGAL and gets
                // ItemTags.MUSHROOMS; any other family adds nothing.
                if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.FUNGAL) {
                    tags.item(ItemTags.MUSHROOMS);
                }
            }
        }

    /**
     * Stalk plants with their own strength, optional occlusion and ticking;
     * walkable by default.
     */
  public static final class StalkKind extends PlantKind {
      /**
       * Replaces the STRENGTH material value, as the comment in the constructor states.
       */
      public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
      /**
       * Default false, which makes resolve remove occlusion; true keeps it.
       */
      public final InputKey<Boolean> OCCLUDES;
      public final InputKey<Boolean> TICKS;

      private StalkKind(InputKey<MaterialValues.Strength> strength,
                InputKey<Boolean> occludes,
                InputKey<Boolean> ticks) {
            // Cross model, offset NONE, self drop, walkable true and compost 0.5.
            super("stalk", true, Vegetation.PLANT,
                    Common.of("stalk", false, ModelTraitLibrary::crossPlant,
                            BlockBehaviour.OffsetType.NONE, LootOutputTrait.dropSelf(), true, 0.5f),
                    KindSupport.Fire.of("plant/stalk", null), new MaterialValues.Tool[0],
                    // strength comes from the kind's own input
                    KindSupport.consumes(MaterialValues.SOUND, MaterialValues.MAP_COLOR),
                    strength, occludes, ticks);
            this.STRENGTH_VALUE = strength;
            this.OCCLUDES = occludes;
            this.TICKS = ticks;
        }

            /**
             * Defaults: strength 0.4 and 0.4, no occlusion, ticking on.
             */
            static StalkKind create() {
                return new StalkKind(
                        InputKey.optional(LibWoverSets.C, "plant/stalk/strength",
                                MaterialValues.Strength.class, MaterialValues.Strength.CODEC,
                                new MaterialValues.Strength(0.4f, 0.4f)),
                        InputKey.optional(LibWoverSets.C, "plant/stalk/occludes", Boolean.class,
                                Codec.BOOL, false),
                        InputKey.optional(LibWoverSets.C, "plant/stalk/ticks", Boolean.class,
                                Codec.BOOL, true));
            }

        @Override
        public void resolve(ResolveContext ctx) {
            // Like gourd, skips plant(), so stalks get no plant-like flag, vegetation tags or
            // mineable tags; unlike gourd, it applies occlusion, valid spawn and the fluid tag
            // itself.
            TagsTrait.Builder tags = TagsTrait.builder();
            KindSupport.physical(ctx, ctx.input(STRENGTH_VALUE),
                    ctx.value(MaterialValues.SOUND), MaterialValues.MAP_COLOR, false, tags);
            if (!ctx.input(OCCLUDES)) KindSupport.noOcclusion(ctx);
            if (!ctx.states(Flags.PUSH_REACTION.of(PushReaction.POPPED))) {
                KindSupport.pushReaction(ctx, PushReaction.POPPED);
            }
            BlockBehaviour.OffsetType offset = ctx.input(OFFSET);
            KindSupport.offsetType(ctx, offset);
            KindSupport.validSpawn(ctx, ctx.input(VALID_SPAWN));
            // Walkable defaults to true, so by default a stalk keeps collision and is not tagged
            // as washed away by fluids.
            if (!ctx.input(WALKABLE)) {
                KindSupport.noCollision(ctx);
                tags.block(BlockTags.WASHED_AWAY_BY_FLUIDS);
            } else if (offset != BlockBehaviour.OffsetType.NONE) {
                KindSupport.dynamicShape(ctx);
            }
            // Ticking is on by default; a binding of false leaves the flag off.
            if (ctx.input(TICKS)) ctx.addFlag(Flags.TICKING);
            survivesOn(ctx);
            compost(ctx);
            fire(ctx);
            // Loot and model are added before the tags trait, matching the base order.
            ctx.addTrait(ctx.input(LOOT));
            model(ctx);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Saplings with {@link #TREES} and {@link #MEGA_TREES} inputs; ticking by
     * default.
     */
  public static final class SaplingKind extends PlantKind {
      /**
       * Default true; resolve adds the ticking trait after the full plant setup.
       */
      public final InputKey<Boolean> TICKS;
      /**
       * TREES and MEGA_TREES are identifier lists, empty by default, declared as extra inputs.
       */
      public final InputKey<List> TREES;
      public final InputKey<List> MEGA_TREES;

      private SaplingKind(InputKey<Boolean> ticks, InputKey<List> trees, InputKey<List> megaTrees) {
            // Required survives_on, cross model, XZ offset and the HOE tool; SAPLING vegetation
            // gives sapling block and item tags.
            super("sapling", true, Vegetation.SAPLING,
                    Common.of("sapling", true, ModelTraitLibrary::crossPlant,
                            BlockBehaviour.OffsetType.XZ, LootOutputTrait.dropSelf(), false, 0.1f),
                    KindSupport.Fire.of("plant/sapling", null),
                    new MaterialValues.Tool[]{MaterialValues.Tool.HOE},
                    KindSupport.consumes(MaterialValues.STRENGTH,
                            MaterialValues.SOUND, MaterialValues.MAP_COLOR),
                    ticks, trees, megaTrees);
            this.TICKS = ticks;
            this.TREES = trees;
            this.MEGA_TREES = megaTrees;
        }

            static SaplingKind create() {
                return new SaplingKind(
                        InputKey.optional(LibWoverSets.C, "plant/sapling/ticks", Boolean.class,
                                Codec.BOOL, true),
                        InputKey.optional(LibWoverSets.C, "plant/sapling/trees", List.class,
                                InputCodecs.IDENTIFIERS, List.of()),
                        InputKey.optional(LibWoverSets.C, "plant/sapling/mega_trees", List.class,
                                InputCodecs.IDENTIFIERS, List.of()));
            }

        @Override
        public void resolve(ResolveContext ctx) {
            // The full base resolve runs first, including loot and model, then ticking is added
            // when enabled.
            super.resolve(ctx);
            if (ctx.input(TICKS)) ctx.addTrait(Flags.TICKING.trait());
        }
    }

    /**
     * Vines growing down (hanging block) or up (standing block), with
     * optional light, climbing and ticking.
     */
  public static final class VineKind extends PlantKind {
        /**
         * DIRECTION picks the block class at creation time: UP builds a StandingVineBlock and DOWN
         * a HangingPlantBlock.
         */
        public enum Direction {DOWN, UP}

      public final InputKey<Direction> DIRECTION;
      public final InputKey<Boolean> CLIMBABLE;
      public final InputKey<Integer> LIGHT;
      public final InputKey<Boolean> ONLY_BOTTOM_LIT;
      public final InputKey<Boolean> TICKS;

      private VineKind(InputKey<Integer> light,
              InputKey<Boolean> bottom,
              InputKey<Boolean> ticks,
              InputKey<Direction> direction,
              InputKey<Boolean> climbable) {
            // The factory reads the direction input through the creation context, so the binding
            // must make it available before the block is built; any value other than UP gives a
            // hanging block.
            super("vine",
                    (p, c) -> c.input(direction) == Direction.UP ? new StandingVineBlock(p) : new HangingPlantBlock(p),
                    true, Vegetation.VINE,
                    Common.of("vine", false, ModelTraitLibrary::cubeWithFlatItem,
                            BlockBehaviour.OffsetType.XZ, LootOutputTrait.dropSilkTouchOrHoeOrShears(),
                            false, 0.1f),
                    KindSupport.Fire.of("plant/vine", null),
                    new MaterialValues.Tool[]{MaterialValues.Tool.HOE, MaterialValues.Tool.SHEARS},
                    KindSupport.consumes(MaterialValues.STRENGTH,
                            MaterialValues.SOUND, MaterialValues.MAP_COLOR),
                    light, bottom, ticks, direction, climbable);
            this.LIGHT = light;
            this.ONLY_BOTTOM_LIT = bottom;
            this.TICKS = ticks;
            this.DIRECTION = direction;
            this.CLIMBABLE = climbable;
        }

            /**
             * Defaults: light 0, every segment lit, ticking on, growing DOWN, climbable.
             */
            static VineKind create() {
                return new VineKind(
                        InputKey.optional(LibWoverSets.C, "plant/vine/light", Integer.class,
                                Codec.INT, 0),
                        InputKey.optional(LibWoverSets.C, "plant/vine/only_bottom_lit", Boolean.class,
                                Codec.BOOL, false),
                        InputKey.optional(LibWoverSets.C, "plant/vine/ticks", Boolean.class,
                                Codec.BOOL, true),
                        InputKey.optional(LibWoverSets.C, "plant/vine/direction", Direction.class,
                                WoverCodecs.enumOf(Direction.class), Direction.DOWN),
                        InputKey.optional(LibWoverSets.C, "plant/vine/climbable", Boolean.class,
                                Codec.BOOL, true));
            }

        @Override
        public void resolve(ResolveContext ctx) {
            // Base resolve first, so the vine gets the shared setup, loot and model before the
            // climbable, ticking and light additions.
            super.resolve(ctx);
            if (ctx.input(CLIMBABLE)) ctx.addTrait(Flags.CLIMBABLE.trait());
            if (ctx.input(TICKS)) ctx.addTrait(Flags.TICKING.trait());
            // The default 0, or any negative value, writes no light_level property.
            int light = ctx.input(LIGHT);
            if (light > 0) {
                // The light lambda only reads TRIPLE_SHAPE when bottom is true and the state has
                // that property; states without it emit the full light. Example: light 10 with
                // only_bottom_lit gives 10 on the bottom segment and 0 on the others. Without it,
                // every segment emits 10.
                boolean bottom = ctx.input(ONLY_BOTTOM_LIT);
                // with ONLY_BOTTOM_LIT only the bottom segment emits light
                ctx.properties().write("light_level", p -> p.lightLevel(
                        state -> !bottom || !state.hasProperty(BlockProperties.TRIPLE_SHAPE) || state.getValue(BlockProperties.TRIPLE_SHAPE)
                                == BlockProperties.TripleShape.BOTTOM ? light : 0));
            }
        }
    }

    /**
     * Water plants with {@link #FLUID} and {@link #PARTNER} inputs; not
     * ticking by default.
     */
  public static final class AquaticKind extends PlantKind {
      /**
       * Default false, unlike the other ticking inputs here; resolve adds the ticking trait only
       * when it is true.
       */
      public final InputKey<Boolean> TICKS;
      /**
       * FLUID and PARTNER are identifier inputs declared as extras; resolve in this class does not
       * read them.
       */
      public final InputKey<Identifier> FLUID;
      public final InputKey<Identifier> PARTNER;

      private AquaticKind(InputKey<Boolean> ticks, InputKey<Identifier> fluid, InputKey<Identifier> partner) {
            // WATER_PLANT vegetation gives the water-plant tag and SWORD_EFFICIENT; it is not
            // walkable, so plant() removes collision.
            super("aquatic", true, Vegetation.WATER_PLANT,
                    Common.of("aquatic", false, ModelTraitLibrary::crossPlant,
                            BlockBehaviour.OffsetType.XZ, LootOutputTrait.dropSelf(), false, 0.1f),
                    KindSupport.Fire.of("plant/aquatic", null), new MaterialValues.Tool[0],
                    KindSupport.consumes(MaterialValues.STRENGTH,
                            MaterialValues.SOUND, MaterialValues.MAP_COLOR),
                    ticks, fluid, partner);
            this.TICKS = ticks;
            this.FLUID = fluid;
            this.PARTNER = partner;
        }

            /**
             * Defaults: not ticking, fluid water, partner air, both in the default namespace.
             */
            static AquaticKind create() {
                return new AquaticKind(
                        InputKey.optional(LibWoverSets.C, "plant/aquatic/ticks", Boolean.class,
                                Codec.BOOL, false),
                        InputKey.optional(LibWoverSets.C, "plant/aquatic/fluid", Identifier.class,
                                Identifier.CODEC, Identifier.withDefaultNamespace("water")),
                        InputKey.optional(LibWoverSets.C, "plant/aquatic/partner", Identifier.class,
                                Identifier.CODEC, Identifier.withDefaultNamespace("air")));
            }

        @Override
        public void resolve(ResolveContext ctx) {
            // The shared base resolve, followed by the optional ticking trait.
            super.resolve(ctx);
            if (ctx.input(TICKS)) ctx.addTrait(Flags.TICKING.trait());
        }
    }

    /**
     * Fungi: resolved as a plant unless {@link #BODY} is set, then as a solid
     * body with archetype but without the plant setup.
     */
  public static final class FungusKind extends PlantKind {
      /**
       * Selects between the two resolve paths; default false.
       */
      public final InputKey<Boolean> BODY;
      /**
       * Read only by extraTags, which runs only inside plant(), so a fungus body never gets the
       * mushroom item tag.
       */
      public final InputKey<Boolean> MUSHROOM_ITEM;
      public final InputKey<List> GROWS;
      public final InputKey<Float> BONEMEAL_CHANCE;
      /**
       * Default 0; a positive value makes a non-body fungus tick.
       */
      public final InputKey<Float> GROWTH_CHANCE;

      private FungusKind(InputKey<Boolean> body,
                 InputKey<Boolean> item,
                 InputKey<List> grows,
                 InputKey<Float> bonemeal,
                 InputKey<Float> growth) {
            // Offset NONE and not walkable; ARCHETYPE is consumed because the body path reads it.
            super("fungus", true, Vegetation.PLANT,
                    Common.of("fungus", false, ModelTraitLibrary::crossPlant,
                            BlockBehaviour.OffsetType.NONE, LootOutputTrait.dropSelf(), false, 0.1f),
                    KindSupport.Fire.of("plant/fungus", null), new MaterialValues.Tool[0],
                    KindSupport.consumes(MaterialValues.STRENGTH, MaterialValues.SOUND,
                            MaterialValues.MAP_COLOR, MaterialValues.ARCHETYPE),
                    body, item, grows, bonemeal, growth);
            this.BODY = body;
            this.MUSHROOM_ITEM = item;
            this.GROWS = grows;
            this.BONEMEAL_CHANCE = bonemeal;
            this.GROWTH_CHANCE = growth;
        }

            /**
             * Defaults: not a body, mushroom item tag on, no growth targets, bonemeal chance 0.4,
             * growth chance 0.
             */
            static FungusKind create() {
                return new FungusKind(
                        InputKey.optional(LibWoverSets.C, "plant/fungus/body", Boolean.class,
                                Codec.BOOL, false),
                        InputKey.optional(LibWoverSets.C, "plant/fungus/mushroom_item", Boolean.class,
                                Codec.BOOL, true),
                        InputKey.optional(LibWoverSets.C, "plant/fungus/grows", List.class,
                                InputCodecs.IDENTIFIERS, List.of()),
                        InputKey.optional(LibWoverSets.C, "plant/fungus/bonemeal_chance", Float.class,
                                Codec.FLOAT, 0.4f),
                        InputKey.optional(LibWoverSets.C, "plant/fungus/growth_chance", Float.class,
                                Codec.FLOAT, 0f));
            }

            @Override
      void extraTags(ResolveContext ctx, TagsTrait.Builder tags) {
                // With the default true, every non-body fungus gets ItemTags.MUSHROOMS.
                if (ctx.input(MUSHROOM_ITEM)) tags.item(ItemTags.MUSHROOMS);
            }

        @Override
        public void resolve(ResolveContext ctx) {
            // Plant path: the base resolve, then ticking only when the growth chance is above 0.
            // Example: 0.05 adds ticking, and the default 0 does not.
            if (!ctx.input(BODY)) {
                super.resolve(ctx);
                if (ctx.input(GROWTH_CHANCE) > 0) ctx.addTrait(Flags.TICKING.trait());
                return;
            }
            // fungus body: no plant setup, only physical values, archetype, compost, fire, loot and model
            TagsTrait.Builder tags = TagsTrait.builder();
            // The body path never calls noCollision, noOcclusion, pushReaction or survivesOn, so a
            // fungus body keeps full collision and occlusion and has no survival trait.
            KindSupport.physical(ctx, ctx.value(MaterialValues.STRENGTH),
                    ctx.value(MaterialValues.SOUND), MaterialValues.MAP_COLOR, false, tags);
            // Archetype comes from the material value here, not from an input as in GourdKind.
            ctx.addTrait(new ArchetypeTrait(ctx.value(MaterialValues.ARCHETYPE)));
            compost(ctx);
            fire(ctx);
            ctx.addTrait(ctx.input(LOOT));
            model(ctx);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Flower pot holding the block from {@link #PLANT}, with its model from
     * {@link #MODEL} and an optional light level; has no item and drops the
     * potted contents.
     */
  public static final class PottedKind extends Kind {
      /**
       * Supplier of the block that sits in the pot; the factory casts its result to Block when the
       * pot block is created.
       */
      public final InputKey<Supplier> PLANT;
      public final InputKey<Supplier> MODEL;
      /**
       * The codec limits bound values to 0 through 15; default 0.
       */
      public final InputKey<Integer> LIGHT;

      private PottedKind(InputKey<Supplier> plant, InputKey<Supplier> model, InputKey<Integer> light) {
            // Extends Kind directly, not PlantKind, so none of the plant setup applies. It
            // consumes no material values, and its three inputs are declared in order plant,
            // model, light.
            super(
                    LibWoverSets.C, "plant/potted", Plant.CATEGORY,
                    (properties, context) -> new FlowerPotBlock((Block) context.input(plant).get(), properties),
                    List.of(plant, model, light),
                    Set.of()
            );
            this.PLANT = plant;
            this.MODEL = model;
            this.LIGHT = light;
        }

            /**
             * The plant and model inputs are required, so every binding of this kind must provide
             * them.
             */
            static PottedKind create() {
                return new PottedKind(
                        // the block that sits in the pot
                        InputKey.required(LibWoverSets.C, "plant/potted/plant", Supplier.class,
                                InputCodecs.BLOCK_SUPPLIER),
                        // the model of the potted block
                        InputKey.required(LibWoverSets.C, "plant/potted/model", Supplier.class,
                                InputCodecs.MODEL),
                        InputKey.optional(LibWoverSets.C, "plant/potted/light", Integer.class,
                                Codec.intRange(0, 15), 0));
            }

            /**
             * The pot has no item of its own, which fits the loot below that drops only the potted
             * contents.
             */
            @Override
            public boolean hasItem() {
                return false;
            }

            @Override
      public void resolve(ResolveContext ctx) {
                // Zero strength and resistance; the pot breaks instantly.
                ctx.properties().strength(0, 0);
                KindSupport.noOcclusion(ctx);
                KindSupport.pushReaction(ctx, PushReaction.POPPED);
                int light = ctx.input(LIGHT);
                // Only a positive light adds a LightTrait; the default 0 adds none.
                if (light > 0) ctx.addTrait(new LightTrait(light));
                ctx.addTrait(LootOutputTrait.dropPottedContents());
                // Reads the required model input and casts it, the same way PlantKind.model does.
                ctx.addTrait(new ModelOutputTrait((BlockModel) ctx.input(MODEL).get()));
                // The only tag a pot receives from this kind is FLOWER_POTS.
                ctx.addTrait(TagsTrait.builder().block(BlockTags.FLOWER_POTS).build());
            }
        }
}
