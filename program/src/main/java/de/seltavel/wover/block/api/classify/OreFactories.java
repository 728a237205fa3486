/*
 * Registers three alternative block factories that build sparkling ore, sparkling cluster and tall
 * cluster blocks from the inputs Ore.ORE and Ore.CLUSTER already declare. Each reads its sparkle
 * settings through the kind's package-private sparkles field, so none needs input keys of its own.
 * The tall cluster factory is registered with BlockForm.TWO_HIGH. The empty
 * ensureStaticInitialization forces these registrations to run when it is called.
 */
package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.api.fluid.HeldFluid;
import de.seltavel.wover.block.api.ore.SparklingClusterBlock;
import de.seltavel.wover.block.api.ore.SparklingOreBlock;
import de.seltavel.wover.block.api.ore.TallClusterBlock;
import de.seltavel.wover.entrypoint.LibWoverSets;

public final class OreFactories {
    private OreFactories() {
    }

    /**
     * Reading Ore.ORE here initializes Ore first, so the ORE keys exist before this factory is
     * used.
     */
    public static final BlockFactory SPARKLING_ORE =
            BlockFactories.register(LibWoverSets.C, "sparkling_ore",
                    (p, c) -> new SparklingOreBlock(c.input(Ore.ORE.XP), p,
                            Ore.ORE.sparkles.read(c)));
    /**
     * Unlike ClusterKind's default factory, which switches to the vanilla block for water, this
     * passes the held fluid to SparklingClusterBlock in every case.
     */
    public static final BlockFactory SPARKLING_CLUSTER =
            BlockFactories.register(LibWoverSets.C, "sparkling_cluster",
                    (p, c) -> new SparklingClusterBlock(7, 10, p,
                            HeldFluid.forNewBlock(c.input(Ore.CLUSTER.FLUID)),
                            Ore.CLUSTER.sparkles.read(c)));
    /**
     * Uses the same fluid and sparkle inputs as the sparkling cluster but registers the TWO_HIGH
     * form.
     */
    public static final BlockFactory TALL_CLUSTER =
            BlockFactories.register(LibWoverSets.C, "tall_cluster",
                    (p, c) -> new TallClusterBlock(p,
                            HeldFluid.forNewBlock(c.input(Ore.CLUSTER.FLUID)),
                            Ore.CLUSTER.sparkles.read(c)),
                    BlockForm.TWO_HIGH);

    /**
     * Calling this triggers the static initialization of this class.
     */
    public static void ensureStaticInitialization() {
    }
}
