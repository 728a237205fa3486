/*
 * Turns shape descriptors into client-side BlockModelFactory instances by unpacking each
 * descriptor's arguments and handing them to the client builder for that shape. The named methods
 * take typed argument records or identifiers directly. The of method instead reads a BlockModel's
 * shape enum, fetches its decoded args through model.args with the matching BlockModelShapes key,
 * and picks a builder in a switch. Several cases first repackage the args into the builder's own
 * parameter record, turning boxed lists into int arrays and Optionals into nullable values. A null
 * result from of means the model is not handled here, so callers must check for it.
 */
package de.seltavel.wover.block.api.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;

/**
 * Client-side entry points that turn shape descriptors into
 * {@link BlockModelFactory} instances.
 */
@Environment(EnvType.CLIENT)
public final class ClientModelShapes {
    /**
     * A private constructor keeps this holder of static methods from being instantiated.
     */
    private ClientModelShapes() {
    }

    /**
     * Builds the stairs model factory.
     *
     * @param args stair templates + per-face textures
     */
    public static BlockModelFactory stairs(BlockModelShapes.StairsTemplates args) {
        // Arguments are positional, so reordering these accessor calls would silently move a
        // template or texture into another slot of the stairs builder.
        return ParentedModelsClient.stairs(
                args.templateStraight(),
                args.templateInner(),
                args.templateOuter(),
                args.bottomTexture(),
                args.topTexture(),
                args.sideTexture()
        );
    }

    /** Builds the wall model factory. */
    public static BlockModelFactory wall(BlockModelShapes.WallTemplates args) {
        return ParentedModelsClient.wall(
                args.templatePost(),
                args.templateSide(),
                args.templateSideTall(),
                args.wallTexture()
        );
    }

    /** Builds the fence model factory (post + sides). */
    public static BlockModelFactory fence(BlockModelShapes.FenceTemplates args) {
        return ParentedModelsClient.fence(
                args.templatePost(),
                args.templateSide(),
                args.sideTexture(),
                args.topTexture(),
                args.inventoryTexture()
        );
    }

    /** Builds the ladder model factory. */
    public static BlockModelFactory ladder(Identifier templateParent) {
        return ParentedModelsClient.ladder(templateParent);
    }

    /**
     * Builds the trapdoor model factory. Uses the explicit side texture when
     * {@code args.sideTexture()} is present, otherwise the {@code withSide} flag.
     */
    public static BlockModelFactory trapdoor(Identifier templateParent, BlockModelShapes.Trapdoor args) {
        // sideTexture() is read twice, once for the test and once for get(); get() is only reached
        // on the present branch, so it cannot throw for an empty Optional.
        return args.sideTexture().isPresent()
                ? ParentedModelsClient.trapdoor(templateParent, args.sideTexture().get())
                : ParentedModelsClient.trapdoor(templateParent, args.withSide());
    }

    /**
     * Builds a cube model factory around a custom parent.
     *
     * @param templateParent custom parent block ID
     * @param withParticle   whether to add a particle texture
     */
    public static BlockModelFactory cube(Identifier templateParent, boolean withParticle) {
        return ParentedModelsClient.cube(templateParent, withParticle);
    }

    /**
     * Decodes a {@link BlockModel}'s codec args into a client factory.
     * Returns {@code null} when the model has no
     * {@linkplain BlockModel#shape() shape} or its shape is not handled here.
     */
    public static BlockModelFactory of(BlockModel model) {
        // Returning early is required, because a switch on a null enum throws
        // NullPointerException.
        if (model.shape() == null) return null;
        // Each case calls model.args with the BlockModelShapes key named like its label, and the
        // typed local it assigns to relies on that pairing.
        return switch (model.shape()) {
            case RANDOM_Y_ROTATION -> {
                BlockModelShapes.RandomYRotation args = model.args(BlockModelShapes.RANDOM_Y_ROTATION);
                yield ParentedModelsClient.randomYRotation(args.templateParent());
            }
            case WEIGHTED_CROSS_SIMPLE -> {
                BlockModelShapes.WeightedCrossSimple args = model.args(BlockModelShapes.WEIGHTED_CROSS_SIMPLE);
                yield WeightedCrossModelsClient.simpleFrom(args);
            }
            case WEIGHTED_CROSS_BOOLEAN_DISPATCH -> {
                BlockModelShapes.WeightedCrossBooleanDispatch args =
                        model.args(BlockModelShapes.WEIGHTED_CROSS_BOOLEAN_DISPATCH);
                yield WeightedCrossModelsClient.booleanDispatchFrom(args);
            }
            case WEIGHTED_CROSS_PROPERTY_DISPATCH -> {
                BlockModelShapes.WeightedCrossProperty1Dispatch args =
                        model.args(BlockModelShapes.WEIGHTED_CROSS_PROPERTY_DISPATCH);
                yield WeightedCrossModelsClient.propertyDispatchFrom(args);
            }
            case WEIGHTED_CROSS_PROPERTY2_DISPATCH -> {
                BlockModelShapes.WeightedCrossProperty2Dispatch args =
                        model.args(BlockModelShapes.WEIGHTED_CROSS_PROPERTY2_DISPATCH);
                yield WeightedCrossModelsClient.property2DispatchFrom(args);
            }
            case WEIGHTED_TEMPLATE_SIMPLE -> {
                BlockModelShapes.WeightedTemplateSimple args = model.args(BlockModelShapes.WEIGHTED_TEMPLATE_SIMPLE);
                yield WeightedTemplateModelsClient.simpleFrom(args);
            }
            case WEIGHTED_TEMPLATE_BOOLEAN_DISPATCH -> {
                BlockModelShapes.WeightedTemplateBooleanDispatch args =
                        model.args(BlockModelShapes.WEIGHTED_TEMPLATE_BOOLEAN_DISPATCH);
                yield WeightedTemplateModelsClient.booleanDispatchFrom(args);
            }
            case WEIGHTED_TEMPLATE_PROPERTY_DISPATCH -> {
                BlockModelShapes.WeightedTemplateProperty1Dispatch args =
                        model.args(BlockModelShapes.WEIGHTED_TEMPLATE_PROPERTY_DISPATCH);
                yield WeightedTemplateModelsClient.propertyDispatch1From(args);
            }
            case WEIGHTED_TEMPLATE_PROPERTY2_DISPATCH -> {
                BlockModelShapes.WeightedTemplateProperty2Dispatch args =
                        model.args(BlockModelShapes.WEIGHTED_TEMPLATE_PROPERTY2_DISPATCH);
                yield WeightedTemplateModelsClient.propertyDispatch2From(args);
            }
            case WEIGHTED_TEMPLATE_PROPERTY3_DISPATCH -> {
                BlockModelShapes.WeightedTemplateProperty3Dispatch args =
                        model.args(BlockModelShapes.WEIGHTED_TEMPLATE_PROPERTY3_DISPATCH);
                yield WeightedTemplateModelsClient.propertyDispatch3From(args);
            }
            case NO_AMBIENT_OCCLUSION_CUBE -> {
                BlockModelShapes.NoAmbientOcclusionCube args =
                        model.args(BlockModelShapes.NO_AMBIENT_OCCLUSION_CUBE);
                // Only the parent identifier is carried over, wrapped in the WithParentParams
                // record the client builder reads.
                yield NoAmbientOcclusionCubeModelsClient.withParentFrom(
                        new NoAmbientOcclusionCubeModels.WithParentParams(args.parent()));
            }
            case SAPLING -> {
                BlockModelShapes.Sapling args = model.args(BlockModelShapes.SAPLING);
                // The light level is the only value passed on, wrapped in
                // SaplingModels.ModelParams.
                yield SaplingModelsClient.buildFrom(new SaplingModels.ModelParams(args.lightLevel()));
            }
            case WEIGHTED_PILLAR_LOG -> {
                BlockModelShapes.WeightedPillarLog args = model.args(BlockModelShapes.WEIGHTED_PILLAR_LOG);
                // The boxed weights are unboxed into an int array, for example [1, 3] becomes
                // int[]{1, 3}, and absent side or end textures become null; the log form passes
                // false and a null log.
                yield WeightedPillarModelsClient.columnFrom(new WeightedPillarModels.ColumnParams(
                        args.weights().stream().mapToInt(Integer::intValue).toArray(),
                        args.sideTexture().orElse(null),
                        args.endTexture().orElse(null),
                        false,
                        null));
            }
            case WEIGHTED_PILLAR_BARK -> {
                BlockModelShapes.WeightedPillarBark args = model.args(BlockModelShapes.WEIGHTED_PILLAR_BARK);
                // Same conversion as the log case, except it passes true and hands on the bark
                // args' log value.
                yield WeightedPillarModelsClient.columnFrom(new WeightedPillarModels.ColumnParams(
                        args.weights().stream().mapToInt(Integer::intValue).toArray(),
                        args.sideTexture().orElse(null),
                        args.endTexture().orElse(null),
                        true,
                        args.log()));
            }
            case TRIPLE_SHAPE_PILLAR_LOG -> {
                BlockModelShapes.TripleShapePillarLog args = model.args(BlockModelShapes.TRIPLE_SHAPE_PILLAR_LOG);
                // The log form passes false and keeps separate side and end textures for the
                // bottom and top segments.
                yield TripleShapePillarModelsClient.buildFrom(new TripleShapePillarModels.ModelParams(
                        args.shape(),
                        false,
                        args.bottomSide(),
                        args.bottomEnd(),
                        args.blendSide(),
                        args.blendTop(),
                        args.blendBottom(),
                        args.topSide(),
                        args.topEnd()));
            }
            case TRIPLE_SHAPE_PILLAR_BARK -> {
                BlockModelShapes.TripleShapePillarBark args = model.args(BlockModelShapes.TRIPLE_SHAPE_PILLAR_BARK);
                // The bark form passes true and gives both bottom slots bottomAll and both top
                // slots topAll, so the side and end slots of each segment share one texture.
                yield TripleShapePillarModelsClient.buildFrom(new TripleShapePillarModels.ModelParams(
                        args.shape(),
                        true,
                        args.bottomAll(),
                        args.bottomAll(),
                        args.blendSide(),
                        args.blendTop(),
                        args.blendBottom(),
                        args.topAll(),
                        args.topAll()));
            }
            // Any other shape yields null, the same result as a missing shape.
            default -> null;
        };
    }
}
