/*
 * Defines the argument record for each library block model shape and registers one template per
 * shape in BuiltInModelTemplates.REGISTRY, at path model/<name> under LibWoverBlock.C. Each
 * record's MapCodec fixes the JSON keys, defaults and checks for that shape's arguments. Four
 * helpers cover the common forms: plain for shapes without arguments, based for a single base
 * block, sign for base plus wall, and with for records the caller builds itself. The rest register
 * inline because their constructors take raw values. Every template with arguments ends in args,
 * which hands the built record back through a supplier, and all registration runs as the static
 * fields initialise.
 */
package de.seltavel.wover.block.api.model;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.codec.WoverCodecs;
import de.seltavel.wover.core.api.template.Template0;
import de.seltavel.wover.core.api.template.Template1;
import de.seltavel.wover.core.api.template.Template2;
import de.seltavel.wover.core.api.template.Template3;
import de.seltavel.wover.entrypoint.LibWoverBlock;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * The templates of the library {@link BlockModel.Shape}s, registered in {@link BlockModel#TEMPLATES}, with the
 * arguments each shape takes. They register in {@link BuiltInModelTemplates#REGISTRY} directly, so that
 * loading this class does not load {@link BlockModel}, whose shapes read these fields. The client turns a shape and its arguments into the block's model files.
 */
public final class BlockModelShapes {
    /**
     * Only static templates and helpers live here, so the class is never instantiated.
     */
    private BlockModelShapes() {
    }

    /** The block whose textures a shape reuses. */
    public record Base(Supplier<Block> base) {
        /**
         * The "base" key is required, so decoding an object without it fails. BLOCK_SUPPLIER keeps
         * the block as a supplier rather than a resolved Block.
         */
        static final MapCodec<Base> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WoverCodecs.BLOCK_SUPPLIER.fieldOf("base").forGetter(Base::base)
        ).apply(i, Base::new));
    }

    /** A sign made of {@code base}, with its wall variant. */
    public record Sign(Supplier<Block> base, Supplier<Block> wall) {
        /**
         * Both keys are required. The group order base then wall must match the record components,
         * because apply passes the decoded values positionally to Sign::new.
         */
        static final MapCodec<Sign> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WoverCodecs.BLOCK_SUPPLIER.fieldOf("base").forGetter(Sign::base),
                WoverCodecs.BLOCK_SUPPLIER.fieldOf("wall").forGetter(Sign::wall)
        ).apply(i, Sign::new));
    }

    /** A log: its side texture mirrored or not, and alternative side textures. */
    public record Log(boolean mirrored, List<String> alternatives) {
        /**
         * Both keys are optional, so an empty object decodes to Log(false, []), and {"mirrored":
         * true} decodes to Log(true, []).
         */
        static final MapCodec<Log> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.BOOL.optionalFieldOf("mirrored", false).forGetter(Log::mirrored),
                Codec.STRING.listOf().optionalFieldOf("alternatives", List.of()).forGetter(Log::alternatives)
        ).apply(i, Log::new));
    }

    /** Bark: the log whose side texture it shows on every face, mirrored or not, with alternatives. */
    public record Bark(Supplier<Block> log, boolean mirrored, List<String> alternatives) {
        /**
         * "log" is required. mirrored and alternatives default exactly as in Log, so {"log": ...}
         * alone decodes with false and an empty list.
         */
        static final MapCodec<Bark> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WoverCodecs.BLOCK_SUPPLIER.fieldOf("log").forGetter(Bark::log),
                Codec.BOOL.optionalFieldOf("mirrored", false).forGetter(Bark::mirrored),
                Codec.STRING.listOf().optionalFieldOf("alternatives", List.of()).forGetter(Bark::alternatives)
        ).apply(i, Bark::new));
    }

    /** A trapdoor with its own side texture, or with the top texture on its sides when {@code withSide}. */
    public record Trapdoor(Optional<Identifier> sideTexture, boolean withSide) {
        /**
         * An absent side_texture decodes to Optional.empty() and an absent with_side to false. The
         * two keys are read independently, so both may be given at once.
         */
        static final MapCodec<Trapdoor> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.optionalFieldOf("side_texture").forGetter(Trapdoor::sideTexture),
                Codec.BOOL.optionalFieldOf("with_side", false).forGetter(Trapdoor::withSide)
        ).apply(i, Trapdoor::new));
    }

    /** The model of the block is an existing model at {@code location}. */
    public record Location(Identifier location) {
        /**
         * xmap over one required field keeps the map flat, so the args serialize as {"location":
         * <id>} with no wrapper object. Encoding reads the identifier back through
         * Location::location.
         */
        static final MapCodec<Location> CODEC = Identifier.CODEC.fieldOf("location").xmap(Location::new, Location::location);
    }

    /**
     * The arguments of RANDOM_Y_ROTATION are a single identifier, carried under the key
     * "template_parent" rather than the component name.
     */
    public record RandomYRotation(Identifier templateParent) {
        static final MapCodec<RandomYRotation> CODEC = Identifier.CODEC.fieldOf("template_parent")
                .xmap(RandomYRotation::new, RandomYRotation::templateParent);
    }

    /**
     * The arguments of NO_AMBIENT_OCCLUSION_CUBE are one identifier under the required key
     * "parent", mapped in and out through xmap.
     */
    public record NoAmbientOcclusionCube(Identifier parent) {
        static final MapCodec<NoAmbientOcclusionCube> CODEC = Identifier.CODEC.fieldOf("parent")
                .xmap(NoAmbientOcclusionCube::new, NoAmbientOcclusionCube::parent);
    }

    /**
     * The arguments of SAPLING are a single int light level.
     */
    public record Sapling(int lightLevel) {
        /**
         * intRange accepts 0 to 15 inclusive. A light_level of 20 fails to decode instead of being
         * clamped, and a missing key gives 0.
         */
        static final MapCodec<Sapling> CODEC = Codec.intRange(0, 15).optionalFieldOf("light_level", 0)
                .xmap(Sapling::new, Sapling::lightLevel);
    }

    /**
     * The arguments of WEIGHTED_PILLAR_LOG: a required integer list and two optional texture
     * identifiers.
     */
    public record WeightedPillarLog(List<Integer> weights, Optional<Identifier> sideTexture, Optional<Identifier> endTexture) {
        /**
         * Codec.INT.listOf() accepts an empty weights array, so nothing here guarantees at least
         * one weight. Each absent texture key decodes to Optional.empty().
         */
        static final MapCodec<WeightedPillarLog> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.listOf().fieldOf("weights").forGetter(WeightedPillarLog::weights),
                Identifier.CODEC.optionalFieldOf("side_texture").forGetter(WeightedPillarLog::sideTexture),
                Identifier.CODEC.optionalFieldOf("end_texture").forGetter(WeightedPillarLog::endTexture)
        ).apply(i, WeightedPillarLog::new));
    }

    /**
     * Same as WeightedPillarLog, with the log block whose textures it uses added in front.
     */
    public record WeightedPillarBark(Supplier<Block> log, List<Integer> weights,
                                     Optional<Identifier> sideTexture, Optional<Identifier> endTexture) {
        /**
         * "log" and "weights" are required, and the two textures are optional. The group order
         * mirrors the record components for the positional apply.
         */
        static final MapCodec<WeightedPillarBark> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WoverCodecs.BLOCK_SUPPLIER.fieldOf("log").forGetter(WeightedPillarBark::log),
                Codec.INT.listOf().fieldOf("weights").forGetter(WeightedPillarBark::weights),
                Identifier.CODEC.optionalFieldOf("side_texture").forGetter(WeightedPillarBark::sideTexture),
                Identifier.CODEC.optionalFieldOf("end_texture").forGetter(WeightedPillarBark::endTexture)
        ).apply(i, WeightedPillarBark::new));
    }

    /** A pillar three blocks high whose bottom, middle (blend) and top sections have their own textures. */
    public record TripleShapePillarLog(String shape, Identifier bottomSide, Identifier bottomEnd, Identifier blendSide,
                                       Identifier blendTop, Identifier blendBottom, Identifier topSide, Identifier topEnd) {
        /**
         * All eight keys are required with no defaults, so leaving out any one texture fails the
         * whole decode. shape is a free string that this codec does not check.
         */
        static final MapCodec<TripleShapePillarLog> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("shape").forGetter(TripleShapePillarLog::shape),
                Identifier.CODEC.fieldOf("bottom_side").forGetter(TripleShapePillarLog::bottomSide),
                Identifier.CODEC.fieldOf("bottom_end").forGetter(TripleShapePillarLog::bottomEnd),
                Identifier.CODEC.fieldOf("blend_side").forGetter(TripleShapePillarLog::blendSide),
                Identifier.CODEC.fieldOf("blend_top").forGetter(TripleShapePillarLog::blendTop),
                Identifier.CODEC.fieldOf("blend_bottom").forGetter(TripleShapePillarLog::blendBottom),
                Identifier.CODEC.fieldOf("top_side").forGetter(TripleShapePillarLog::topSide),
                Identifier.CODEC.fieldOf("top_end").forGetter(TripleShapePillarLog::topEnd)
        ).apply(i, TripleShapePillarLog::new));
    }

    /** As {@link TripleShapePillarLog}, with one texture for every face of the bottom and top sections. */
    public record TripleShapePillarBark(String shape, Identifier bottomAll, Identifier blendSide, Identifier blendTop,
                                        Identifier blendBottom, Identifier topAll) {
        /**
         * All six keys are required. bottom_all and top_all replace the separate side and end
         * textures of the log variant.
         */
        static final MapCodec<TripleShapePillarBark> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("shape").forGetter(TripleShapePillarBark::shape),
                Identifier.CODEC.fieldOf("bottom_all").forGetter(TripleShapePillarBark::bottomAll),
                Identifier.CODEC.fieldOf("blend_side").forGetter(TripleShapePillarBark::blendSide),
                Identifier.CODEC.fieldOf("blend_top").forGetter(TripleShapePillarBark::blendTop),
                Identifier.CODEC.fieldOf("blend_bottom").forGetter(TripleShapePillarBark::blendBottom),
                Identifier.CODEC.fieldOf("top_all").forGetter(TripleShapePillarBark::topAll)
        ).apply(i, TripleShapePillarBark::new));
    }

    /** A cross plant with numbered textures {@code _1 … _n} picked by the given weights. */
    public record WeightedCrossSimple(List<Integer> weights) {
        /**
         * The record is mapped straight onto one required "weights" list. For example, {"weights":
         * [3, 1]} decodes to WeightedCrossSimple([3, 1]).
         */
        static final MapCodec<WeightedCrossSimple> CODEC = Codec.INT.listOf().fieldOf("weights")
                .xmap(WeightedCrossSimple::new, WeightedCrossSimple::weights);
    }

    /**
     * The arguments name a boolean block property and give a weight list for each of its values.
     */
    public record WeightedCrossBooleanDispatch(String property, List<Integer> whenFalse, List<Integer> whenTrue) {
        /**
         * All three keys are required. Nothing here checks that the property exists or that the
         * two lists have any particular length.
         */
        static final MapCodec<WeightedCrossBooleanDispatch> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("property").forGetter(WeightedCrossBooleanDispatch::property),
                Codec.INT.listOf().fieldOf("when_false").forGetter(WeightedCrossBooleanDispatch::whenFalse),
                Codec.INT.listOf().fieldOf("when_true").forGetter(WeightedCrossBooleanDispatch::whenTrue)
        ).apply(i, WeightedCrossBooleanDispatch::new));
    }

    /**
     * The arguments hold one property name and a list of cases, each a ModelArgs.Case1 carrying
     * integer values.
     */
    public record WeightedCrossProperty1Dispatch(String property, List<ModelArgs.Case1<Integer>> cases) {
        /**
         * Case1.codec(Codec.INT) builds the per-case codec from the value codec, and listOf()
         * wraps it for the required "cases" array.
         */
        static final MapCodec<WeightedCrossProperty1Dispatch> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("property").forGetter(WeightedCrossProperty1Dispatch::property),
                ModelArgs.Case1.codec(Codec.INT).listOf().fieldOf("cases").forGetter(WeightedCrossProperty1Dispatch::cases)
        ).apply(i, WeightedCrossProperty1Dispatch::new));
    }

    /**
     * Like WeightedCrossProperty1Dispatch, but the cases are keyed on two properties, so they use
     * Case2.
     */
    public record WeightedCrossProperty2Dispatch(String property1, String property2, List<ModelArgs.Case2<Integer>> cases) {
        /**
         * Both property names and the cases are required. The keys are numbered property1 and
         * property2 to match Case2.
         */
        static final MapCodec<WeightedCrossProperty2Dispatch> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("property1").forGetter(WeightedCrossProperty2Dispatch::property1),
                Codec.STRING.fieldOf("property2").forGetter(WeightedCrossProperty2Dispatch::property2),
                ModelArgs.Case2.codec(Codec.INT).listOf().fieldOf("cases").forGetter(WeightedCrossProperty2Dispatch::cases)
        ).apply(i, WeightedCrossProperty2Dispatch::new));
    }

    /**
     * The arguments are a list of layers plus the item model settings, both decoded by codecs from
     * WeightedTemplateModels.
     */
    public record WeightedTemplateSimple(List<WeightedTemplateModels.Layer> variants, WeightedTemplateModels.Item item) {
        /**
         * "variants" and "item" are both required. An empty variants array still decodes.
         */
        static final MapCodec<WeightedTemplateSimple> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                WeightedTemplateModels.Layer.CODEC.listOf().fieldOf("variants").forGetter(WeightedTemplateSimple::variants),
                WeightedTemplateModels.Item.CODEC.fieldOf("item").forGetter(WeightedTemplateSimple::item)
        ).apply(i, WeightedTemplateSimple::new));
    }

    /**
     * The layer lists for the false and true values of one boolean property, plus the item
     * settings.
     */
    public record WeightedTemplateBooleanDispatch(String property, List<WeightedTemplateModels.Layer> whenFalse,
                                                  List<WeightedTemplateModels.Layer> whenTrue, WeightedTemplateModels.Item item) {
        /**
         * All four keys are required. Each layer list uses the same Layer codec as
         * WeightedTemplateSimple.
         */
        static final MapCodec<WeightedTemplateBooleanDispatch> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("property").forGetter(WeightedTemplateBooleanDispatch::property),
                WeightedTemplateModels.Layer.CODEC.listOf().fieldOf("when_false").forGetter(WeightedTemplateBooleanDispatch::whenFalse),
                WeightedTemplateModels.Layer.CODEC.listOf().fieldOf("when_true").forGetter(WeightedTemplateBooleanDispatch::whenTrue),
                WeightedTemplateModels.Item.CODEC.fieldOf("item").forGetter(WeightedTemplateBooleanDispatch::item)
        ).apply(i, WeightedTemplateBooleanDispatch::new));
    }

    /**
     * The cases keyed on one property, with layer lists instead of integer weights as the case
     * values.
     */
    public record WeightedTemplateProperty1Dispatch(String property, List<ModelArgs.Case1<WeightedTemplateModels.Layer>> cases,
                                                    WeightedTemplateModels.Item item) {
        /**
         * Case1.codec is given Layer.CODEC here instead of Codec.INT, which is the only difference
         * from the cross variant apart from the item.
         */
        static final MapCodec<WeightedTemplateProperty1Dispatch> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("property").forGetter(WeightedTemplateProperty1Dispatch::property),
                ModelArgs.Case1.codec(WeightedTemplateModels.Layer.CODEC).listOf().fieldOf("cases").forGetter(WeightedTemplateProperty1Dispatch::cases),
                WeightedTemplateModels.Item.CODEC.fieldOf("item").forGetter(WeightedTemplateProperty1Dispatch::item)
        ).apply(i, WeightedTemplateProperty1Dispatch::new));
    }

    /**
     * Layer cases keyed on two properties, plus item settings.
     */
    public record WeightedTemplateProperty2Dispatch(String property1, String property2,
                                                    List<ModelArgs.Case2<WeightedTemplateModels.Layer>> cases,
                                                    WeightedTemplateModels.Item item) {
        /**
         * The keys are property1, property2, cases and item, all required, decoded in the order of
         * the record components.
         */
        static final MapCodec<WeightedTemplateProperty2Dispatch> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("property1").forGetter(WeightedTemplateProperty2Dispatch::property1),
                Codec.STRING.fieldOf("property2").forGetter(WeightedTemplateProperty2Dispatch::property2),
                ModelArgs.Case2.codec(WeightedTemplateModels.Layer.CODEC).listOf().fieldOf("cases").forGetter(WeightedTemplateProperty2Dispatch::cases),
                WeightedTemplateModels.Item.CODEC.fieldOf("item").forGetter(WeightedTemplateProperty2Dispatch::item)
        ).apply(i, WeightedTemplateProperty2Dispatch::new));
    }

    /**
     * Layer cases keyed on three properties, through Case3.
     */
    public record WeightedTemplateProperty3Dispatch(String property1, String property2, String property3,
                                                    List<ModelArgs.Case3<WeightedTemplateModels.Layer>> cases,
                                                    WeightedTemplateModels.Item item) {
        /**
         * All five keys are required. The three property names come before the cases so that apply
         * receives the values in constructor order.
         */
        static final MapCodec<WeightedTemplateProperty3Dispatch> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("property1").forGetter(WeightedTemplateProperty3Dispatch::property1),
                Codec.STRING.fieldOf("property2").forGetter(WeightedTemplateProperty3Dispatch::property2),
                Codec.STRING.fieldOf("property3").forGetter(WeightedTemplateProperty3Dispatch::property3),
                ModelArgs.Case3.codec(WeightedTemplateModels.Layer.CODEC).listOf().fieldOf("cases").forGetter(WeightedTemplateProperty3Dispatch::cases),
                WeightedTemplateModels.Item.CODEC.fieldOf("item").forGetter(WeightedTemplateProperty3Dispatch::item)
        ).apply(i, WeightedTemplateProperty3Dispatch::new));
    }

    // Library shapes. A library shape's call is not built: the client reads its args.
    public static final Template0<Supplier<?>> BARREL = plain("barrel");
    /**
     * As with every plain template, the path is prefixed with model/, so this one registers as
     * model/chiseled_bookshelf in LibWoverBlock.C's namespace.
     */
    public static final Template0<Supplier<?>> CHISELED_BOOKSHELF = plain("chiseled_bookshelf");
    public static final Template0<Supplier<?>> PILLAR = plain("pillar");
    public static final Template0<Supplier<?>> PLANKS = plain("planks");
    public static final Template0<Supplier<?>> COMPOSTER = plain("composter");
    public static final Template0<Supplier<?>> DOOR = plain("door");
    public static final Template0<Supplier<?>> LADDER = plain("ladder");
    public static final Template0<Supplier<?>> CHAIN = plain("chain");
    public static final Template0<Supplier<?>> BARS = plain("bars");
    public static final Template0<Supplier<?>> ORIENTABLE_TRAPDOOR = plain("orientable_trapdoor");
    public static final Template0<Supplier<?>> CUBE = plain("cube");
    public static final Template0<Supplier<?>> CUBE_WITH_FLAT_ITEM = plain("cube_with_flat_item");
    public static final Template0<Supplier<?>> CROSS_PLANT = plain("cross_plant");
    public static final Template0<Supplier<?>> EXTERNAL_MODEL = plain("external_model");
    public static final Template0<Supplier<?>> EXTERNAL_MODEL_DELEGATED_ITEM = plain("external_model_delegated_item");
    public static final Template0<Supplier<?>> EXTERNAL_MODEL_FLAT_ITEM = plain("external_model_flat_item");
    public static final Template0<Supplier<?>> FACING = plain("facing");

    /**
     * Each based template takes one Supplier<Block>, which Base::new wraps. Its args therefore
     * serialize as {"base": ...}, for example for SLAB.
     */
    public static final Template1<Supplier<Block>, Base, Supplier<?>> BOOKSHELF = based("bookshelf");
    public static final Template1<Supplier<Block>, Base, Supplier<?>> SHELF = based("shelf");
    public static final Template1<Supplier<Block>, Base, Supplier<?>> BUTTON = based("button");
    public static final Template1<Supplier<Block>, Base, Supplier<?>> CHEST = based("chest");
    public static final Template1<Supplier<Block>, Base, Supplier<?>> CRAFTING_TABLE = based("crafting_table");
    public static final Template1<Supplier<Block>, Base, Supplier<?>> SLAB = based("slab");
    public static final Template1<Supplier<Block>, Base, Supplier<?>> FENCE = based("fence");
    public static final Template1<Supplier<Block>, Base, Supplier<?>> GATE = based("gate");
    public static final Template1<Supplier<Block>, Base, Supplier<?>> PRESSURE_PLATE = based("pressure_plate");
    public static final Template1<Supplier<Block>, Base, Supplier<?>> STAIRS = based("stairs");
    public static final Template1<Supplier<Block>, Base, Supplier<?>> WALL = based("wall");

    /**
     * Both sign shapes share Sign.CODEC. The first input becomes base and the second becomes wall.
     */
    public static final Template2<Supplier<Block>, Supplier<Block>, Sign, Supplier<?>> SIGN = sign("sign");
    public static final Template2<Supplier<Block>, Supplier<Block>, Sign, Supplier<?>> HANGING_SIGN = sign("hanging_sign");
    /**
     * Registered inline because Log::new takes the raw Boolean and List<String>, in component
     * order mirrored then alternatives.
     */
    public static final Template2<Boolean, List<String>, Log, Supplier<?>> LOG = BuiltInModelTemplates.REGISTRY.register(
            LibWoverBlock.C, "model/log", Log.CODEC, Log::new, BlockModelShapes::args);
    /**
     * Three raw inputs are passed in the order log, mirrored, alternatives to Bark::new.
     */
    public static final Template3<Supplier<Block>, Boolean, List<String>, Bark, Supplier<?>> BARK = BuiltInModelTemplates.REGISTRY.register(
            LibWoverBlock.C, "model/bark", Bark.CODEC, Bark::new, BlockModelShapes::args);
    /**
     * TRAPDOOR goes through with, so the caller passes a finished Trapdoor record and the identity
     * function forwards it unchanged.
     */
    public static final Template1<Trapdoor, Trapdoor, Supplier<?>> TRAPDOOR = with("trapdoor", Trapdoor.CODEC);
    /**
     * The single Identifier input is wrapped by Location::new and serialized under the "location"
     * key.
     */
    public static final Template1<Identifier, Location, Supplier<?>> EXTERNAL_MODEL_DELEGATED_ITEM_LOCATION = BuiltInModelTemplates.REGISTRY.register(
            LibWoverBlock.C, "model/external_model_delegated_item_location", Location.CODEC, Location::new, BlockModelShapes::args);
    /**
     * The Identifier input becomes RandomYRotation's templateParent.
     */
    public static final Template1<Identifier, RandomYRotation, Supplier<?>> RANDOM_Y_ROTATION = BuiltInModelTemplates.REGISTRY.register(
            LibWoverBlock.C, "model/random_y_rotation", RandomYRotation.CODEC, RandomYRotation::new, BlockModelShapes::args);
    /**
     * The Identifier input becomes NoAmbientOcclusionCube's parent.
     */
    public static final Template1<Identifier, NoAmbientOcclusionCube, Supplier<?>> NO_AMBIENT_OCCLUSION_CUBE = BuiltInModelTemplates.REGISTRY.register(
            LibWoverBlock.C, "model/no_ambient_occlusion_cube", NoAmbientOcclusionCube.CODEC, NoAmbientOcclusionCube::new, BlockModelShapes::args);
    /**
     * The Integer input is not range-checked by Sapling::new. The 0 to 15 limit applies only when
     * the args pass through Sapling.CODEC.
     */
    public static final Template1<Integer, Sapling, Supplier<?>> SAPLING = BuiltInModelTemplates.REGISTRY.register(
            LibWoverBlock.C, "model/sapling", Sapling.CODEC, Sapling::new, BlockModelShapes::args);
    /**
     * Every weighted and triple-shape template below uses with, because its record has too many
     * parts for a positional factory.
     */
    public static final Template1<WeightedCrossSimple, WeightedCrossSimple, Supplier<?>> WEIGHTED_CROSS_SIMPLE =
            with("weighted_cross_simple", WeightedCrossSimple.CODEC);
    public static final Template1<WeightedCrossBooleanDispatch, WeightedCrossBooleanDispatch, Supplier<?>> WEIGHTED_CROSS_BOOLEAN_DISPATCH =
            with("weighted_cross_boolean_dispatch", WeightedCrossBooleanDispatch.CODEC);
    public static final Template1<WeightedCrossProperty1Dispatch, WeightedCrossProperty1Dispatch, Supplier<?>> WEIGHTED_CROSS_PROPERTY_DISPATCH =
            with("weighted_cross_property_dispatch", WeightedCrossProperty1Dispatch.CODEC);
    public static final Template1<WeightedCrossProperty2Dispatch, WeightedCrossProperty2Dispatch, Supplier<?>> WEIGHTED_CROSS_PROPERTY2_DISPATCH =
            with("weighted_cross_property2_dispatch", WeightedCrossProperty2Dispatch.CODEC);
    public static final Template1<WeightedTemplateSimple, WeightedTemplateSimple, Supplier<?>> WEIGHTED_TEMPLATE_SIMPLE =
            with("weighted_template_simple", WeightedTemplateSimple.CODEC);
    public static final Template1<WeightedTemplateBooleanDispatch, WeightedTemplateBooleanDispatch, Supplier<?>> WEIGHTED_TEMPLATE_BOOLEAN_DISPATCH =
            with("weighted_template_boolean_dispatch", WeightedTemplateBooleanDispatch.CODEC);
    public static final Template1<WeightedTemplateProperty1Dispatch, WeightedTemplateProperty1Dispatch, Supplier<?>> WEIGHTED_TEMPLATE_PROPERTY_DISPATCH =
            with("weighted_template_property_dispatch", WeightedTemplateProperty1Dispatch.CODEC);
    public static final Template1<WeightedTemplateProperty2Dispatch, WeightedTemplateProperty2Dispatch, Supplier<?>> WEIGHTED_TEMPLATE_PROPERTY2_DISPATCH =
            with("weighted_template_property2_dispatch", WeightedTemplateProperty2Dispatch.CODEC);
    public static final Template1<WeightedTemplateProperty3Dispatch, WeightedTemplateProperty3Dispatch, Supplier<?>> WEIGHTED_TEMPLATE_PROPERTY3_DISPATCH =
            with("weighted_template_property3_dispatch", WeightedTemplateProperty3Dispatch.CODEC);
    public static final Template1<WeightedPillarLog, WeightedPillarLog, Supplier<?>> WEIGHTED_PILLAR_LOG =
            with("weighted_pillar_log", WeightedPillarLog.CODEC);
    public static final Template1<WeightedPillarBark, WeightedPillarBark, Supplier<?>> WEIGHTED_PILLAR_BARK =
            with("weighted_pillar_bark", WeightedPillarBark.CODEC);
    public static final Template1<TripleShapePillarLog, TripleShapePillarLog, Supplier<?>> TRIPLE_SHAPE_PILLAR_LOG =
            with("triple_shape_pillar_log", TripleShapePillarLog.CODEC);
    public static final Template1<TripleShapePillarBark, TripleShapePillarBark, Supplier<?>> TRIPLE_SHAPE_PILLAR_BARK =
            with("triple_shape_pillar_bark", TripleShapePillarBark.CODEC);

    /**
     * The supplier captures the record itself, so each get() returns that same instance.
     */
    private static Supplier<?> args(Object args) {
        return () -> args;
    }

    /**
     * This uses the registry overload without a codec. The outer lambda is the factory, and the
     * supplier it yields returns null, so plain shapes carry no arguments.
     */
    private static Template0<Supplier<?>> plain(String path) {
        return BuiltInModelTemplates.REGISTRY.register(LibWoverBlock.C, "model/" + path, () -> () -> null);
    }

    /**
     * Shared by every base-block shape: Base.CODEC for serialization, Base::new to build from one
     * block supplier, and args to expose the record.
     */
    private static Template1<Supplier<Block>, Base, Supplier<?>> based(String path) {
        return BuiltInModelTemplates.REGISTRY.register(LibWoverBlock.C, "model/" + path, Base.CODEC, Base::new, BlockModelShapes::args);
    }

    /**
     * Like based, but with two block suppliers feeding Sign::new. It is used for both SIGN and
     * HANGING_SIGN.
     */
    private static Template2<Supplier<Block>, Supplier<Block>, Sign, Supplier<?>> sign(String path) {
        return BuiltInModelTemplates.REGISTRY.register(LibWoverBlock.C, "model/" + path, Sign.CODEC, Sign::new, BlockModelShapes::args);
    }

    /**
     * A is both the input and the record type. Function.identity passes the caller's record
     * straight to args, and the given codec alone decides the serialized form.
     */
    private static <A> Template1<A, A, Supplier<?>> with(String path, MapCodec<A> codec) {
        return BuiltInModelTemplates.REGISTRY.register(LibWoverBlock.C, "model/" + path, codec, Function.identity(), BlockModelShapes::args);
    }
}
