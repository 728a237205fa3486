package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.api.FeatureSaplingBlock;
import de.seltavel.wover.block.api.fluid.HeldFluid;
import de.seltavel.wover.block.api.plants.BaseDoublePlantBlock;
import de.seltavel.wover.block.api.plants.PottableCropBlock;
import de.seltavel.wover.block.api.plants.UnderwaterKelpBlock;
import de.seltavel.wover.block.api.plants.UnderwaterKelpPlantBlock;
import de.seltavel.wover.block.api.plants.UnderwaterPlantBlock;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TintedParticleLeavesBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * The shipped plant {@link BlockFactory BlockFactories}, along with the
 * library's aquatic blocks.
 */
public final class PlantFactories {
    private PlantFactories() {
    }

    /**
     * Leaves with tinted particles, spawned at the input particle chance.
     */
    public static final BlockFactory LEAVES = BlockFactories.register(LibWoverSets.C, "leaves",
            (p, ctx) -> new TintedParticleLeavesBlock(ctx.input(Plant.LEAVES.PARTICLE_CHANCE), p));

    /**
     * A sapling that grows by feature id: a random one of the input trees, and
     * optionally of the input mega trees.
     */
    public static final BlockFactory SAPLING = BlockFactories.register(LibWoverSets.C, "sapling",
            (p, ctx) -> {
                // The trees list must not be empty. grow() picks with nextInt(size), which throws
                // on 0, so the check fails early with a clearer message.
                var trees = keys(ctx.input(Plant.SAPLING.TREES));
                if (trees.isEmpty()) {
                    throw new IllegalArgumentException("factory wover:sapling needs the input trees (feature ids)");
                }
                // Mega trees are optional. An empty list passes null instead of a supplier, so
                // grow() only ever sees non-empty lists.
                var megaTrees = keys(ctx.input(Plant.SAPLING.MEGA_TREES));
                return new FeatureSaplingBlock(p, grow(trees),
                        megaTrees.isEmpty() ? null : grow(megaTrees), false);
            });

    /**
     * A two-block plant, upper half above the lower.
     */
    public static final BlockFactory DOUBLE_PLANT = BlockFactories.register(LibWoverSets.C, "double_plant",
            (Function<BlockBehaviour.Properties, Block>) BaseDoublePlantBlock::new);

    /**
     * A crop that can go in a flower pot.
     */
    public static final BlockFactory CROP = BlockFactories.register(LibWoverSets.C, "crop",
            p -> new PottableCropBlock(p));

    /**
     * An upright underwater plant, held in the input fluid.
     */
    public static final BlockFactory UNDERWATER_PLANT = BlockFactories.register(LibWoverSets.C, "underwater_plant",
            (p, ctx) -> new UnderwaterPlantBlock(p,
                    HeldFluid.forNewBlock(ctx.input(Plant.AQUATIC.FLUID))));

    /**
     * One half of a kelp, held in the input fluid and paired with the input partner.
     */
    public static final BlockFactory UNDERWATER_KELP = BlockFactories.register(LibWoverSets.C, "underwater_kelp",
            (p, ctx) -> new UnderwaterKelpBlock(p,
                    HeldFluid.forNewBlock(ctx.input(Plant.AQUATIC.FLUID)),
                    partner(ctx, "underwater_kelp")));

    /** The other half of a kelp, paired with the input partner. */
    public static final BlockFactory UNDERWATER_KELP_PLANT = BlockFactories.register(LibWoverSets.C, "underwater_kelp_plant",
            (p, ctx) -> new UnderwaterKelpPlantBlock(p,
                    HeldFluid.forNewBlock(ctx.input(Plant.AQUATIC.FLUID)),
                    partner(ctx, "underwater_kelp_plant")));

    /**
     * An air id counts as having no partner and is rejected when the block is built.
     */
    private static Identifier partner(FactoryContext ctx, String factory) {
        Identifier id = ctx.input(Plant.AQUATIC.PARTNER);
        if (id.equals(Identifier.withDefaultNamespace("air"))) {
            throw new IllegalArgumentException("factory wover:" + factory + " needs the input partner "
                    + "(the other half of the kelp)");
        }
        return id;
    }

    /**
     * This only wraps ids into FEATURE keys. Whether they are registered is not checked until grow
     * time.
     */
    private static List<ResourceKey<Feature<?>>> keys(List<Identifier> ids) {
        return ids.stream().map(id -> ResourceKey.<Feature<?>>create(Registries.FEATURE, id)).toList();
    }

    /**
     * Picks one of the given features at random at grow time and places it at
     * the sapling's position.
     */
    private static FeatureSaplingBlock.FeatureSupplier grow(List<ResourceKey<Feature<?>>> trees) {
        return (level, pos, state, random) -> {
            // Picks uniformly among the trees. With 3 trees, nextInt(3) yields 0, 1 or 2.
            var key = trees.get(random.nextInt(trees.size()));
            // A key missing from the registry gives an empty Optional, which ends as false, so no
            // tree is placed. The feature receives the level's own chunk generator and the same
            // random.
            return level.registryAccess().lookupOrThrow(Registries.FEATURE).get(key)
                    .map(Holder::value)
                    .map(feature -> feature.place(level, level.getChunkSource().getGenerator(), random, pos))
                    .orElse(false);
        };
    }

    /**
     * Forces this class' static initialization.
     */
    public static void ensureStaticInitialization() {
    }
}
