/*
 * Defines the redstone block kinds (button, pressure plate, disco lamp, disco controller, target
 * and challenge controller) as Kind singletons that are all registered under one redstone
 * Category. Each kind declares its InputKeys in a static create method, builds its block in a
 * factory lambda from the context's inputs and material values, and in resolve adds physical, tag,
 * loot, model and recipe traits to a ResolveContext. Optional model inputs default to a sentinel
 * supplier, and the shared model helper swaps in the kind's own built-in model when that sentinel
 * comes back. The two disco kinds share discoLook, which ties a frame property to one model and
 * one light level per frame.
 */
package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.api.model.BlockModel;
import de.seltavel.wover.block.api.model.ModelTraitLibrary;
import de.seltavel.wover.block.api.model.StateModel;
import de.seltavel.wover.block.api.redstone.DiscoControllerBlock;
import de.seltavel.wover.block.api.redstone.DiscoLampBlock;
import de.seltavel.wover.block.impl.classify.KindSupport;
import de.seltavel.wover.block.impl.classify.LightTrait;
import de.seltavel.wover.block.impl.classify.LootOutputTrait;
import de.seltavel.wover.block.impl.classify.ModelOutputTrait;
import de.seltavel.wover.block.impl.classify.RecipeOutputTrait;
import de.seltavel.wover.block.impl.classify.TagsTrait;
import de.seltavel.wover.block.impl.classify.VanillaTags;
import de.seltavel.wover.challenge.impl.ChallengeControllerBlock;
import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.entrypoint.LibWoverSets;
import de.seltavel.wover.recipe.api.RecipeMaterial;
import de.seltavel.wover.recipe.api.RecipeTraitLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.material.PushReaction;

import org.jetbrains.annotations.Nullable;

/**
 * Wover's redstone {@code Kind}s: button, pressure plate, disco lamp,
 * disco controller, target and challenge controller.
 */
public final class Redstone {
    /**
     * The category every kind below passes to its Kind constructor. It is declared before the kind
     * constants so that it is already set when their create methods run.
     */
    public static final Category CATEGORY =
            Category.register(LibWoverSets.C, "redstone").register();

    /**
     * Sentinel default for every model input, compared by identity in model(ResolveContext, ...).
     * Its get throws, so that helper must never call it. The identity check routes the sentinel
     * case to the kind's own model instead.
     */
    private static final Supplier<BlockModel> OWN_MODEL = () -> {
        throw new IllegalStateException("The own model of a Kind is never read");
    };

    // Default noise of the disco lamp; the disco controller's lamp settings use it too.
    private static final ResourceKey<NormalNoise.NoiseParameters> DEFAULT_DISCO_NOISE = ResourceKey.create(
            Registries.NOISE,
            Identifier.withDefaultNamespace("surface")
    );

    /**
     * Static fields initialise in textual order. These constants must stay below CATEGORY,
     * OWN_MODEL and DEFAULT_DISCO_NOISE, because create reads all three; moved above them, the
     * kinds would capture null.
     */
    public static final ButtonKind BUTTON = ButtonKind.create();
    public static final PressurePlateKind PRESSURE_PLATE = PressurePlateKind.create();
    public static final DiscoLampKind DISCO_LAMP = DiscoLampKind.create();
    public static final DiscoControllerKind DISCO_CONTROLLER = DiscoControllerKind.create();
    public static final TargetKind TARGET = TargetKind.create();
    public static final ChallengeControllerKind CHALLENGE_CONTROLLER = ChallengeControllerKind.create();

    /**
     * Holder of constants and helpers only; it is never instantiated.
     */
    private Redstone() {}

    /**
     * Builds the optional "<kindPath>/model" key, using OWN_MODEL as its default. The key is typed
     * with the raw Supplier because a Class literal cannot carry Supplier<BlockModel>. For
     * "redstone/target" the key path is "redstone/target/model".
     */
    private static InputKey<Supplier> model(String kindPath) {
        return InputKey.optional(LibWoverSets.C, kindPath + "/model", Supplier.class,
                InputCodecs.MODEL, OWN_MODEL
        );
    }

    /**
     * Adds exactly one ModelOutputTrait. If the input is anything other than the OWN_MODEL
     * sentinel, its supplier is called and the result is cast to BlockModel. Otherwise own
     * supplies the model. For example, a target with no model input gets ModelTraitLibrary.cube.
     * The own supplier is called only in that sentinel case.
     */
    private static void model(ResolveContext ctx, InputKey<Supplier> key, Supplier<BlockModel> own) {
        Supplier given = ctx.input(key);
        ctx.addTrait(new ModelOutputTrait(
                given != OWN_MODEL ? (BlockModel) given.get() : own.get()
        ));
    }

    /**
     * Ticks a button stays pressed: 20 for stone, 30 for wood, 8 otherwise.
     */
    public static int buttonPressTicks(MaterialValues.Family family) {
        // Maps the material family to the press duration that the ButtonKind factory hands to
        // ButtonBlock. A WOOD family yields 30 ticks and STONE yields 20. Every other family falls
        // to the default branch and gets 8.
        return switch (family) {
            case STONE -> 20;
            case WOOD -> 30;
            default -> 8;
        };
    }

    /**
     * A push button. Wooden buttons get the wooden button tags and use the
     * material's recipe group, stone buttons the stone button tags.
     */
    public static final class ButtonKind extends Kind {
        /**
         * Public input keys, kept so that resolve can read the same keys back from the context.
         * They are also passed to the Kind constructor as this kind's inputs.
         */
        public final InputKey<Block> BASE;
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;
        /**
         * Fire settings made in create; resolve applies them once, after the recipe trait.
         */
        private final KindSupport.Fire fire;

        private ButtonKind(
                InputKey<Block> base,
                InputKey<MaterialValues.Strength> strength,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // The factory reads SET_TYPE and FAMILY from the context when the block is built. The
            // consumes list also names SOUND, MAP_COLOR and RECIPE_GROUP, which only resolve
            // reads; RECIPE_GROUP is read only for wooden buttons.
            super(
                    LibWoverSets.C, "redstone/button", CATEGORY,
                    (properties, context) -> new ButtonBlock(
                            context.value(MaterialValues.SET_TYPE),
                            buttonPressTicks(context.value(MaterialValues.FAMILY)),
                            properties
                    ),
                    KindSupport.inputs(fire, base, strength, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.SOUND, MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY, MaterialValues.RECIPE_GROUP,
                            MaterialValues.SET_TYPE
                    )
            );
            this.BASE = base;
            this.STRENGTH_VALUE = strength;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        /**
         * Only base is required. Strength defaults to 0.5/0.5, the model defaults to the OWN_MODEL
         * sentinel, and fire uses DefaultFuelTicks.HALF, unlike the pressure plate, which uses
         * LOGS.
         */
        static ButtonKind create() {
            String path = "redstone/button";
            return new ButtonKind(
                    InputKey.required(LibWoverSets.C, path + "/base", Block.class, WoverCodecs.BLOCK),
                    InputKey.optional(LibWoverSets.C, path + "/strength", MaterialValues.Strength.class,
                            MaterialValues.Strength.CODEC, new MaterialValues.Strength(0.5f, 0.5f)
                    ),
                    model(path),
                    KindSupport.loot(path),
                    KindSupport.recipe(path),
                    KindSupport.Fire.of(path, DefaultFuelTicks.HALF)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            // The base block is read once here and captured by the model and recipe lambdas below.
            Block base = ctx.input(BASE);
            MaterialValues.Family family = ctx.value(MaterialValues.FAMILY);

            TagsTrait.Builder tags = TagsTrait.builder();
            // Sound and strength come from the context, and the same tags builder is passed in, so
            // the tags added below join whatever physical puts into it.
            KindSupport.physical(ctx, ctx.input(STRENGTH_VALUE),
                    ctx.value(MaterialValues.SOUND), MaterialValues.MAP_COLOR,
                    false, tags
            );
            // Buttons do not occlude neighbouring faces. Like pressure plates, they get no collision
            // and are popped by pistons.
            KindSupport.noOcclusion(ctx);
            KindSupport.noCollision(ctx);
            KindSupport.pushReaction(ctx, PushReaction.POPPED);
            // Every button gets the general block and item button tags, whatever its family; the
            // branches below only add to them.
            tags.block(BlockTags.BUTTONS).item(VanillaTags.ITEM_BUTTONS);

            // The recipe group starts as plain "button" for every family other than WOOD and
            // STONE. A wooden button appends "button" to the material's recipe group, so a group
            // of "x_" gives "x_button". A stone button uses the fixed "stone_button".
            String group = "button";
            if (family == MaterialValues.Family.WOOD) {
                tags.block(BlockTags.WOODEN_BUTTONS).item(ItemTags.WOODEN_BUTTONS);
                group = ctx.value(MaterialValues.RECIPE_GROUP) + "button";
            } else if (family == MaterialValues.Family.STONE) {
                tags.block(BlockTags.STONE_BUTTONS).item(VanillaTags.ITEM_STONE_BUTTONS);
                group = "stone_button";
            }

            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            // ModelTraitLibrary.button runs only when no model input was given, since model calls
            // its own supplier only for the sentinel.
            model(ctx, MODEL, () -> ModelTraitLibrary.button(() -> base));
            // The button recipe uses the base block as its material and the group chosen above.
            KindSupport.recipe(ctx, RECIPE, new RecipeOutputTrait(
                    RecipeTraitLibrary.button(RecipeMaterial.of(base), group)
            ));
            fire.apply(ctx);
            // The tag trait is built last, after physical and both family branches have added to
            // the builder. Tags added after build would not be in this trait.
            ctx.addTrait(tags.build());
        }
    }

    /**
     * A pressure plate: no collision, popped when pushed.
     */
    public static final class PressurePlateKind extends Kind {
        /**
         * Same key set as ButtonKind. The factory, though, reads only SET_TYPE and not FAMILY,
         * because PressurePlateBlock takes no press duration.
         */
        public final InputKey<Block> BASE;
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;
        private final KindSupport.Fire fire;

        private PressurePlateKind(
                InputKey<Block> base,
                InputKey<MaterialValues.Strength> strength,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe,
                KindSupport.Fire fire
        ) {
            // RECIPE_GROUP is left out of consumes here, since the plate recipe below takes no
            // group.
            super(
                    LibWoverSets.C, "redstone/pressure_plate", CATEGORY,
                    (properties, context) -> new PressurePlateBlock(
                            context.value(MaterialValues.SET_TYPE), properties
                    ),
                    KindSupport.inputs(fire, base, strength, model, loot, recipe),
                    KindSupport.consumes(
                            MaterialValues.SOUND, MaterialValues.MAP_COLOR,
                            MaterialValues.FAMILY, MaterialValues.SET_TYPE
                    )
            );
            this.BASE = base;
            this.STRENGTH_VALUE = strength;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
            this.fire = fire;
        }

        /**
         * Every pressure plate uses the slot name "plate", whatever the material or finish.
         */
        @Override
        public String slotName(MaterialInstance material, @Nullable Finish finish) {
            return "plate";
        }

        /**
         * The defaults match the button's: required base, 0.5/0.5 strength and the sentinel model.
         * Fire uses DefaultFuelTicks.LOGS.
         */
        static PressurePlateKind create() {
            String path = "redstone/pressure_plate";
            return new PressurePlateKind(
                    InputKey.required(LibWoverSets.C, path + "/base", Block.class, WoverCodecs.BLOCK),
                    InputKey.optional(LibWoverSets.C, path + "/strength", MaterialValues.Strength.class,
                            MaterialValues.Strength.CODEC, new MaterialValues.Strength(0.5f, 0.5f)
                    ),
                    model(path),
                    KindSupport.loot(path),
                    KindSupport.recipe(path),
                    KindSupport.Fire.of(path, DefaultFuelTicks.LOGS)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            Block base = ctx.input(BASE);

            TagsTrait.Builder tags = TagsTrait.builder();
            KindSupport.physical(ctx, ctx.input(STRENGTH_VALUE),
                    ctx.value(MaterialValues.SOUND), MaterialValues.MAP_COLOR,
                    false, tags
            );
            // Every plate gets the block tag PRESSURE_PLATES but no general item tag. Only wooden
            // plates also get the wooden block and item tags; stone and other families get nothing
            // more.
            tags.block(BlockTags.PRESSURE_PLATES);
            if (ctx.value(MaterialValues.FAMILY) == MaterialValues.Family.WOOD) {
                tags.block(BlockTags.WOODEN_PRESSURE_PLATES).item(ItemTags.WOODEN_PRESSURE_PLATES);
            }
            // Solid for support, but no collision, and popped when pushed.
            KindSupport.forceSolidOn(ctx);
            KindSupport.noCollision(ctx);
            KindSupport.pushReaction(ctx, PushReaction.POPPED);

            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            // The plate model is built from the base block only when no model input replaces it.
            model(ctx, MODEL, () -> ModelTraitLibrary.pressurePlate(() -> base));
            KindSupport.recipe(ctx, RECIPE, new RecipeOutputTrait(
                    RecipeTraitLibrary.pressurePlate(RecipeMaterial.of(base))
            ));
            fire.apply(ctx);
            // Built after every tag addition above, as in ButtonKind.
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Disco lamp: one model variant per value of the {@code frame}
     * block-state property, every lit frame at the configured light level.
     * {@code off} is frame 0; {@code variants[i]} is frame {@code i + 1}.
     */
    public static final class DiscoLampKind extends Kind {
        /**
         * Raw List of StateModel, decoded with a codec that accepts 1 to 63 entries. Its size
         * fixes the number of lit frames.
         */
        public final InputKey<List> VARIANTS;
        public final InputKey<StateModel> OFF;
        public final InputKey<ResourceKey> NOISE;
        public final InputKey<Float> FREQUENCY;
        public final InputKey<Float> FREQUENCY_SPREAD;
        public final InputKey<Integer> POWER_DISTANCE;
        public final InputKey<Integer> LIGHT;
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private DiscoLampKind(
                InputKey<List> variants,
                InputKey<StateModel> off,
                InputKey<ResourceKey> noise,
                InputKey<Float> frequency,
                InputKey<Float> frequencySpread,
                InputKey<Integer> powerDistance,
                InputKey<Integer> light,
                InputKey<MaterialValues.Strength> strength,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe
        ) {
            // The block's Settings take the frame count from the variants list size, plus the
            // noise, frequency, spread and power distance inputs. For example, 4 variants give a
            // count of 4, with the off frame handled in discoLook.
            super(
                    LibWoverSets.C, "redstone/disco_lamp", CATEGORY,
                    (properties, context) -> DiscoLampBlock.create(properties, new DiscoLampBlock.Settings(
                            context.input(variants).size(),
                            context.input(noise), context.input(frequency),
                            context.input(frequencySpread), context.input(powerDistance)
                    )),
                    List.of(variants, off, noise, frequency, frequencySpread,
                            powerDistance, light, strength, loot, recipe
                    ),
                    KindSupport.consumes(MaterialValues.SOUND, MaterialValues.MAP_COLOR)
            );
            this.VARIANTS = variants;
            this.OFF = off;
            this.NOISE = noise;
            this.FREQUENCY = frequency;
            this.FREQUENCY_SPREAD = frequencySpread;
            this.POWER_DISTANCE = powerDistance;
            this.LIGHT = light;
            this.STRENGTH_VALUE = strength;
            this.LOOT = loot;
            this.RECIPE = recipe;
        }

        static DiscoLampKind create() {
            String path = "redstone/disco_lamp";
            // 1 to 63 colour variants, plus the off model at index 0, gives at most 64 models for
            // the frame property.
            Codec<List> variants = StateModel.CODEC.listOf(1, 63);
            // Variants and off are required. The defaults are the surface noise key, frequency 1.0
            // in [0, 20], spread 1.0 in [1, 100], power distance 8 in [0, 64], light 15 in [0, 15]
            // and strength 0.3/0.3.
            return new DiscoLampKind(
                    InputKey.required(LibWoverSets.C, path + "/variants", List.class, variants),
                    InputKey.required(LibWoverSets.C, path + "/off", StateModel.class, StateModel.CODEC),
                    InputKey.optional(LibWoverSets.C, path + "/noise", ResourceKey.class,
                            ResourceKey.codec(Registries.NOISE), DEFAULT_DISCO_NOISE
                    ),
                    InputKey.optional(LibWoverSets.C, path + "/frequency", Float.class,
                            Codec.floatRange(0f, 20f), 1.0f
                    ),
                    InputKey.optional(LibWoverSets.C, path + "/frequency_spread", Float.class,
                            Codec.floatRange(1f, 100f), 1.0f
                    ),
                    InputKey.optional(LibWoverSets.C, path + "/power_distance", Integer.class,
                            Codec.intRange(0, 64), 8
                    ),
                    InputKey.optional(LibWoverSets.C, path + "/light", Integer.class,
                            Codec.intRange(0, 15), 15
                    ),
                    InputKey.optional(LibWoverSets.C, path + "/strength", MaterialValues.Strength.class,
                            MaterialValues.Strength.CODEC, new MaterialValues.Strength(0.3f, 0.3f)
                    ),
                    KindSupport.loot(path),
                    KindSupport.recipe(path)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            // Model, light and physical traits come from the shared helper, so lamp and controller
            // look alike.
            discoLook(ctx, ctx.input(VARIANTS), ctx.input(OFF),
                    ctx.input(LIGHT), ctx.input(STRENGTH_VALUE), tags
            );
            // Loot drops the block itself, with the disco_frames entry passed to dropSelfCopying.
            KindSupport.loot(ctx, LOOT,
                    LootOutputTrait.dropSelfCopying(List.of(LibWoverSets.C.id("disco_frames")))
            );
            // No built-in recipe is supplied; the RECIPE input key is still passed.
            KindSupport.recipe(ctx, RECIPE, (RecipeOutputTrait) null);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * The shared look of the two disco blocks: the {@code frame} property,
     * one model variant per frame, every lit frame at {@code light}.
     */
    private static void discoLook(
            ResolveContext ctx,
            List<StateModel> colours,
            StateModel off,
            int light,
            MaterialValues.Strength strength,
            TagsTrait.Builder tags
    ) {
        // Same physical setup as the other kinds: sound from the context, the MAP_COLOR key,
        // false, and the caller's tag builder.
        KindSupport.physical(ctx, strength, ctx.value(MaterialValues.SOUND),
                MaterialValues.MAP_COLOR, false, tags
        );
        // Keys are the frame numbers 1..n as strings, each at the same light level, with frame 0
        // (off) left out. For 3 colours and light 15 the map is {"1"=15, "2"=15, "3"=15}. Being a
        // TreeMap, keys sort as strings, so "10" comes before "2".
        Map<String, Integer> levels = new TreeMap<>();
        for (int i = 1; i <= colours.size(); i++) {
            levels.put(Integer.toString(i), light);
        }
        ctx.addTrait(LightTrait.byName("frame", levels));
        // The capacity is one more than colours to hold the off model as well.
        List<StateModel> models = new ArrayList<>(colours.size() + 1);
        // Off goes first so that list index equals frame value: models[0] is off and models[i] is
        // colours[i - 1]. Swapping these two adds would shift every frame's model by one.
        models.add(off);
        models.addAll(colours);
        ctx.addTrait(new ModelOutputTrait(ModelTraitLibrary.propertyModels("frame", models, 0)));
    }

    /**
     * Disco controller: drives disco lamps within its reach, with its
     * controls fixed in the created block.
     */
    public static final class DiscoControllerKind extends Kind {
        public final InputKey<List> VARIANTS;
        public final InputKey<StateModel> OFF;
        public final InputKey<Float> FPS;
        public final InputKey<Integer> REACH;
        public final InputKey<Integer> MAX_LAMPS;
        public final InputKey<Integer> CHASE;
        public final InputKey<DiscoControllerBlock.Wave> WAVE;
        public final InputKey<Integer> LIGHT;
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private DiscoControllerKind(
                InputKey<List> variants,
                InputKey<StateModel> off,
                InputKey<Float> fps,
                InputKey<Integer> reach,
                InputKey<Integer> maxLamps,
                InputKey<Integer> chase,
                InputKey<DiscoControllerBlock.Wave> wave,
                InputKey<Integer> light,
                InputKey<MaterialValues.Strength> strength,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe
        ) {
            // The lamp Settings here take only the frame count from inputs. Noise, frequency,
            // spread and power distance are fixed at the surface noise, 0, 1 and 0. The Controls
            // record carries fps, reach, max lamps, chase and wave straight from the inputs.
            super(
                    LibWoverSets.C, "redstone/disco_controller", CATEGORY,
                    (properties, context) -> DiscoControllerBlock.create(properties,
                            new DiscoLampBlock.Settings(
                                    context.input(variants).size(),
                                    DEFAULT_DISCO_NOISE, 0f, 1f, 0
                            ),
                            new DiscoControllerBlock.Controls(
                                    context.input(fps), context.input(reach),
                                    context.input(maxLamps), context.input(chase),
                                    context.input(wave)
                            )
                    ),
                    List.of(variants, off, fps, reach, maxLamps, chase, wave,
                            light, strength, loot, recipe
                    ),
                    KindSupport.consumes(MaterialValues.SOUND, MaterialValues.MAP_COLOR)
            );
            this.VARIANTS = variants;
            this.OFF = off;
            this.FPS = fps;
            this.REACH = reach;
            this.MAX_LAMPS = maxLamps;
            this.CHASE = chase;
            this.WAVE = wave;
            this.LIGHT = light;
            this.STRENGTH_VALUE = strength;
            this.LOOT = loot;
            this.RECIPE = recipe;
        }

        static DiscoControllerKind create() {
            String path = "redstone/disco_controller";
            // The same 1 to 63 variant limit as the lamp, and chase below is capped at 63 too.
            Codec<List> variants = StateModel.CODEC.listOf(1, 63);
            // Defaults: fps 4.0 in [0, 20], reach 32 in [1, 64], max lamps 512 in [1, 4096], chase
            // 0 in [0, 63], wave ROUND, light 15 in [0, 15] and strength 0.3/0.3.
            return new DiscoControllerKind(
                    InputKey.required(LibWoverSets.C, path + "/variants", List.class, variants),
                    InputKey.required(LibWoverSets.C, path + "/off", StateModel.class, StateModel.CODEC),
                    InputKey.optional(LibWoverSets.C, path + "/fps", Float.class,
                            Codec.floatRange(0f, 20f), 4.0f
                    ),
                    InputKey.optional(LibWoverSets.C, path + "/reach", Integer.class,
                            Codec.intRange(1, 64), 32
                    ),
                    InputKey.optional(LibWoverSets.C, path + "/max_lamps", Integer.class,
                            Codec.intRange(1, 4096), 512
                    ),
                    InputKey.optional(LibWoverSets.C, path + "/chase", Integer.class,
                            Codec.intRange(0, 63), 0
                    ),
                    InputKey.optional(LibWoverSets.C, path + "/wave", DiscoControllerBlock.Wave.class,
                            DiscoControllerBlock.Wave.CODEC, DiscoControllerBlock.Wave.ROUND
                    ),
                    InputKey.optional(LibWoverSets.C, path + "/light", Integer.class,
                            Codec.intRange(0, 15), 15
                    ),
                    InputKey.optional(LibWoverSets.C, path + "/strength", MaterialValues.Strength.class,
                            MaterialValues.Strength.CODEC, new MaterialValues.Strength(0.3f, 0.3f)
                    ),
                    KindSupport.loot(path),
                    KindSupport.recipe(path)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            // Identical to DiscoLampKind.resolve, so both disco blocks get the same frame models,
            // light levels, loot and tags.
            discoLook(ctx, ctx.input(VARIANTS), ctx.input(OFF),
                    ctx.input(LIGHT), ctx.input(STRENGTH_VALUE), tags
            );
            KindSupport.loot(ctx, LOOT,
                    LootOutputTrait.dropSelfCopying(List.of(LibWoverSets.C.id("disco_frames")))
            );
            KindSupport.recipe(ctx, RECIPE, (RecipeOutputTrait) null);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Target: a full cube by default, with no default recipe.
     */
    public static final class TargetKind extends Kind {
        /**
         * There is no base block input. The block needs only its properties, and the default model
         * does not depend on another block.
         */
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private TargetKind(
                InputKey<MaterialValues.Strength> strength,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe
        ) {
            // TargetBlock is built from properties alone, so no material values other than SOUND
            // and MAP_COLOR are consumed.
            super(
                    LibWoverSets.C, "redstone/target", CATEGORY,
                    (properties, context) -> new TargetBlock(properties),
                    List.of(strength, model, loot, recipe),
                    KindSupport.consumes(MaterialValues.SOUND, MaterialValues.MAP_COLOR)
            );
            this.STRENGTH_VALUE = strength;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
        }

        /**
         * Only optional inputs: strength 0.5/0.5, the sentinel model, loot and recipe. A target
         * can therefore be made with no inputs set.
         */
        static TargetKind create() {
            String path = "redstone/target";
            return new TargetKind(
                    InputKey.optional(LibWoverSets.C, path + "/strength", MaterialValues.Strength.class,
                            MaterialValues.Strength.CODEC, new MaterialValues.Strength(0.5f, 0.5f)
                    ),
                    model(path),
                    KindSupport.loot(path),
                    KindSupport.recipe(path)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            KindSupport.physical(ctx, ctx.input(STRENGTH_VALUE),
                    ctx.value(MaterialValues.SOUND), MaterialValues.MAP_COLOR,
                    false, tags
            );
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            // Without a model input the target falls back to a plain cube model.
            model(ctx, MODEL, ModelTraitLibrary::cube);
            // No built-in recipe, matching the class comment.
            KindSupport.recipe(ctx, RECIPE, (RecipeOutputTrait) null);
            ctx.addTrait(tags.build());
        }
    }

    /**
     * Challenge controller: a full cube (default strength 50/50) that runs
     * the challenge named by its {@code challenge} input, fixed when the
     * block is created.
     */
    public static final class ChallengeControllerKind extends Kind {
        /**
         * Required identifier that the factory passes to ChallengeControllerBlock when the block
         * is built.
         */
        public final InputKey<Identifier> CHALLENGE;
        public final InputKey<MaterialValues.Strength> STRENGTH_VALUE;
        public final InputKey<Supplier> MODEL;
        public final InputKey<LootOutputTrait> LOOT;
        public final InputKey<RecipeOutputTrait> RECIPE;

        private ChallengeControllerKind(
                InputKey<Identifier> challenge,
                InputKey<MaterialValues.Strength> strength,
                InputKey<Supplier> model,
                InputKey<LootOutputTrait> loot,
                InputKey<RecipeOutputTrait> recipe
        ) {
            // The challenge identifier is read from the context inside the factory, so each
            // created block is bound to the value given for that block.
            super(
                    LibWoverSets.C, "redstone/challenge_controller", CATEGORY,
                    (properties, context) -> new ChallengeControllerBlock(
                            properties, context.input(challenge)
                    ),
                    List.of(challenge, strength, model, loot, recipe),
                    KindSupport.consumes(MaterialValues.SOUND, MaterialValues.MAP_COLOR)
            );
            this.CHALLENGE = challenge;
            this.STRENGTH_VALUE = strength;
            this.MODEL = model;
            this.LOOT = loot;
            this.RECIPE = recipe;
        }

        /**
         * The challenge input is required and has no default. Strength defaults to 50/50, far
         * above the 0.5 of the other kinds here.
         */
        static ChallengeControllerKind create() {
            String path = "redstone/challenge_controller";
            return new ChallengeControllerKind(
                    InputKey.required(LibWoverSets.C, path + "/challenge", Identifier.class, Identifier.CODEC),
                    InputKey.optional(LibWoverSets.C, path + "/strength", MaterialValues.Strength.class,
                            MaterialValues.Strength.CODEC, new MaterialValues.Strength(50.0f, 50.0f)
                    ),
                    model(path),
                    KindSupport.loot(path),
                    KindSupport.recipe(path)
            );
        }

        @Override
        public void resolve(ResolveContext ctx) {
            TagsTrait.Builder tags = TagsTrait.builder();
            KindSupport.physical(ctx, ctx.input(STRENGTH_VALUE),
                    ctx.value(MaterialValues.SOUND), MaterialValues.MAP_COLOR,
                    false, tags
            );
            KindSupport.loot(ctx, LOOT, LootOutputTrait.dropSelf());
            // As with the target, the cube model applies only when no model input replaces the
            // sentinel.
            model(ctx, MODEL, ModelTraitLibrary::cube);
            KindSupport.recipe(ctx, RECIPE, (RecipeOutputTrait) null);
            // Added last, after physical has filled the builder.
            ctx.addTrait(tags.build());
        }
    }
}
