/*
 * Registers the plant block factories and one block item factory in the LibWoverSets.C set, each
 * under a short name, and keeps the results in public constants. All registration runs in one
 * static initializer, so the factories exist as soon as the class is loaded, which calling
 * ensureStaticInitialization forces. Factories that need settings read them from the
 * FactoryContext through the Plant input keys. The private helpers turn those inputs into feature
 * keys, particle settings or a kelp partner id, and they throw IllegalArgumentException when the
 * factory runs without a required input. Sapling and mushroom growth places a randomly chosen
 * feature, looked up by key in the level's registry at the moment of growth.
 */
package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.api.BlockDefinition;
import de.seltavel.wover.block.api.FeatureSaplingBlock;
import de.seltavel.wover.block.api.fluid.HeldFluid;
import de.seltavel.wover.block.api.plants.AmbientSparkles;
import de.seltavel.wover.block.api.plants.BaseDoublePlantBlock;
import de.seltavel.wover.block.api.plants.ColorCactusBlock;
import de.seltavel.wover.block.api.plants.FeatureMushroomBlock;
import de.seltavel.wover.block.api.plants.FloatingLitterBlock;
import de.seltavel.wover.block.api.plants.GrowingDoublePlantBlock;
import de.seltavel.wover.block.api.plants.PottableCropBlock;
import de.seltavel.wover.block.api.plants.SparklingDoublePlantBlock;
import de.seltavel.wover.block.api.plants.SparklingFlowerBedBlock;
import de.seltavel.wover.block.api.plants.StandingPlantBlock;
import de.seltavel.wover.block.api.plants.UnderwaterKelpBlock;
import de.seltavel.wover.block.api.plants.UnderwaterKelpPlantBlock;
import de.seltavel.wover.block.api.plants.UnderwaterPlantBlock;
import de.seltavel.wover.block.api.plants.WaterloggableDoublePlantBlock;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.PlaceOnWaterBlockItem;
import net.minecraft.world.level.block.LeafLitterBlock;
import net.minecraft.world.level.block.LilyPadBlock;
import net.minecraft.world.level.block.TintedParticleLeavesBlock;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Block and item factories for plants, registered in the {@link LibWoverSets#C} set.
 */
public final class PlantFactories {
    public static final BlockFactory LEAVES;
    public static final BlockFactory SAPLING;

    public static final BlockFactory MUSHROOM;

    public static final BlockFactory STANDING_PLANT;
    public static final BlockFactory DOUBLE_PLANT;
    public static final BlockFactory WATERLOGGABLE_DOUBLE_PLANT;
    public static final BlockFactory GROWING_DOUBLE_PLANT;
    public static final BlockFactory SPARKLING_DOUBLE_PLANT;

    public static final BlockFactory FLOWER_BED;
    public static final BlockFactory LEAF_LITTER;

    public static final BlockFactory FLOATING_PLANT;
    public static final BlockFactory FLOATING_LITTER;

    public static final BlockDefinition.BlockItemFactory PLACE_ON_WATER_ITEM;

    public static final BlockFactory CACTUS;
    public static final BlockFactory CROP;
    public static final BlockFactory UNDERWATER_PLANT;
    public static final BlockFactory UNDERWATER_KELP;
    public static final BlockFactory UNDERWATER_KELP_PLANT;

    static {
        // The particle chance is read from the context each time the factory builds a block, so
        // every leaves block gets the value given for it.
        LEAVES = BlockFactories.register(
                LibWoverSets.C, "leaves", (p, ctx) -> new TintedParticleLeavesBlock(
                        ctx.input(Plant.LEAVES.PARTICLE_CHANCE), p));

        // The ids are turned into feature keys first, so an empty list can be rejected before any
        // block exists.
        SAPLING = BlockFactories.register(LibWoverSets.C, "sapling", (p, ctx) -> {
            List<ResourceKey<Feature<?>>> trees = keys(ctx.input(Plant.SAPLING.TREES));
            if (trees.isEmpty())
                throw new IllegalArgumentException("factory wover:sapling needs the input trees (feature ids)");
            // Mega trees are optional: an empty list passes null instead of a supplier, while a
            // non-empty list gets its own random picker just like the normal trees.
            List<ResourceKey<Feature<?>>> mega = keys(ctx.input(Plant.SAPLING.MEGA_TREES));
            return new FeatureSaplingBlock(p, grow(trees), mega.isEmpty() ? null : grow(mega), false);
        });

        // The grows list must be non-empty, because grow picks an index with random.nextInt(size),
        // which needs a size above zero.
        MUSHROOM = BlockFactories.register(LibWoverSets.C, "mushroom", (p, ctx) -> {
            List<ResourceKey<Feature<?>>> grows = keys(ctx.input(Plant.FUNGUS.GROWS));
            if (grows.isEmpty())
                throw new IllegalArgumentException("factory wover:mushroom needs the input grows (feature ids)");
            return new FeatureMushroomBlock(
                    p, grow(grows), ctx.input(Plant.FUNGUS.BONEMEAL_CHANCE), ctx.input(Plant.FUNGUS.GROWTH_CHANCE)
            );
        });

        STANDING_PLANT = BlockFactories.register(LibWoverSets.C, "standing_plant", StandingPlantBlock::new);
        // The double plant factories pass BlockForm.TWO_HIGH, while the single-block factories
        // above pass no form.
        DOUBLE_PLANT = BlockFactories.register(
                LibWoverSets.C, "double_plant", BaseDoublePlantBlock::new, BlockForm.TWO_HIGH
        );
        WATERLOGGABLE_DOUBLE_PLANT = BlockFactories.register(
                LibWoverSets.C, "waterloggable_double_plant", WaterloggableDoublePlantBlock::new, BlockForm.TWO_HIGH
        );
        GROWING_DOUBLE_PLANT = BlockFactories.register(
                LibWoverSets.C, "growing_double_plant", GrowingDoublePlantBlock::new, BlockForm.TWO_HIGH
        );
        SPARKLING_DOUBLE_PLANT = BlockFactories.register(
                LibWoverSets.C, "sparkling_double_plant",
                (p, ctx) -> new SparklingDoublePlantBlock(p, sparkles(ctx)), BlockForm.TWO_HIGH
        );

        // The flower bed and the sparkling double plant share the sparkles helper, so both read
        // the same five Plant.FLOWER inputs.
        FLOWER_BED = BlockFactories.register(LibWoverSets.C, "flower_bed",
                (p, ctx) -> new SparklingFlowerBedBlock(p, sparkles(ctx)),
                BlockForm.SEGMENTED
        );
        LEAF_LITTER = BlockFactories.register(
                LibWoverSets.C, "leaf_litter", p -> new LeafLitterBlock(p), BlockForm.SEGMENTED
        );

        FLOATING_PLANT = BlockFactories.register(LibWoverSets.C, "floating_plant", LilyPadBlock::new);
        FLOATING_LITTER = BlockFactories.register(
                LibWoverSets.C, "floating_litter", p -> new FloatingLitterBlock(p), BlockForm.SEGMENTED
        );

        // The item factory ignores its wall argument and only wraps the block and the item
        // properties.
        PLACE_ON_WATER_ITEM = BlockItemFactories.register(
                LibWoverSets.C, "place_on_water",
                (block, wall, p) -> new PlaceOnWaterBlockItem(block, p)
        );

        CACTUS = BlockFactories.register(LibWoverSets.C, "cactus", ColorCactusBlock::new);
        CROP = BlockFactories.register(LibWoverSets.C, "crop", p -> new PottableCropBlock(p));

        // Each aquatic factory reads the fluid input and passes it through HeldFluid.forNewBlock
        // before building the block.
        UNDERWATER_PLANT = BlockFactories.register(LibWoverSets.C, "underwater_plant",
                (p, ctx) -> new UnderwaterPlantBlock(
                        p, HeldFluid.forNewBlock(ctx.input(Plant.AQUATIC.FLUID))
                )
        );
        // The kelp and kelp plant factories each need the id of the other half, and each passes
        // its own factory name so the error message names the right one.
        UNDERWATER_KELP = BlockFactories.register(LibWoverSets.C, "underwater_kelp",
                (p, ctx) -> new UnderwaterKelpBlock(
                        p, HeldFluid.forNewBlock(ctx.input(Plant.AQUATIC.FLUID)), partner(ctx, "underwater_kelp")
                )
        );
        UNDERWATER_KELP_PLANT = BlockFactories.register(LibWoverSets.C, "underwater_kelp_plant",
                (p, ctx) -> new UnderwaterKelpPlantBlock(
                        p, HeldFluid.forNewBlock(ctx.input(Plant.AQUATIC.FLUID)), partner(ctx, "underwater_kelp_plant")
                )
        );
    }

    private PlantFactories() {}

    /**
     * The arguments follow the AmbientSparkles constructor order: particle, chance, radius,
     * maximum light, colours.
     */
    private static AmbientSparkles sparkles(FactoryContext ctx) {
        return new AmbientSparkles(
                ctx.input(Plant.FLOWER.PARTICLE),
                ctx.input(Plant.FLOWER.PARTICLE_CHANCE),
                ctx.input(Plant.FLOWER.PARTICLE_RADIUS),
                ctx.input(Plant.FLOWER.PARTICLE_MAX_LIGHT),
                ctx.input(Plant.FLOWER.PARTICLE_COLORS)
        );
    }

    /**
     * The air id counts as no partner given, so a kelp without a partner fails when the factory
     * runs instead of producing a half with nothing to link to.
     */
    private static Identifier partner(FactoryContext ctx, String factory) {
        Identifier partner = ctx.input(Plant.AQUATIC.PARTNER);
        if (partner.equals(Identifier.withDefaultNamespace("air")))
            throw new IllegalArgumentException("factory wover:" + factory + " needs the input partner "
                    + "(the other half of the kelp)");
        return partner;
    }

    /**
     * Keeps the input order; an empty id list gives an empty key list, which the callers check
     * for.
     */
    private static List<ResourceKey<Feature<?>>> keys(List<Identifier> ids) {
        return ids.stream().map(id -> ResourceKey.create(Registries.FEATURE, id)).toList();
    }

    /**
     * Places one feature picked at random from the list; false when the feature is not registered.
     */
    private static FeatureSaplingBlock.FeatureSupplier grow(List<ResourceKey<Feature<?>>> trees) {
        // The feature is resolved by key only when growth happens, so the factory does not need
        // the feature registry to be ready when the block is built.
        return (level, pos, state, random) -> {
            // For example, with three keys nextInt(3) returns 0, 1 or 2, so each feature is
            // equally likely.
            ResourceKey<Feature<?>> key = trees.get(random.nextInt(trees.size()));
            // A key that is missing from the registry gives an empty Optional, which becomes
            // false; otherwise the result is whatever Feature.place returns.
            return level.registryAccess()
                        .lookupOrThrow(Registries.FEATURE)
                        .get(key)
                        .map(Holder::value)
                        .map(f -> f.place(level, level.getChunkSource().getGenerator(), random, pos))
                        .orElse(false);
        };
    }

    /**
     * The empty body is enough, because any static method call makes Java run the static
     * initializer above first.
     */
    public static void ensureStaticInitialization() {
    }
}
