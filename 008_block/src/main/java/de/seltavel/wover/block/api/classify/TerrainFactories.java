package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.api.terrain.BaseTerrainBlock;
import de.seltavel.wover.block.api.terrain.DrippingDripstoneBlock;
import de.seltavel.wover.entrypoint.LibWoverSets;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;

/**
 * The shipped terrain {@link BlockFactory BlockFactories}.
 */
public final class TerrainFactories {
    /**
     * Holds only factory constants. It is never instantiated.
     */
    private TerrainFactories() {
    }

    /**
     * A terrain block on the base block named by the drop input.
     */
    public static final BlockFactory TERRAIN = BlockFactories.register(LibWoverSets.C, "terrain",
            (p, ctx) -> new BaseTerrainBlock(p, base(ctx), false));

    /**
     * A spreading terrain block on the base block named by the drop input.
     */
    public static final BlockFactory SPREADING_TERRAIN = BlockFactories.register(LibWoverSets.C, "spreading_terrain",
            (p, ctx) -> new BaseTerrainBlock(p, base(ctx), true));

    /** A vanilla pointed dripstone, based on the dripstone block. */
    public static final BlockFactory POINTED_DRIPSTONE = BlockFactories.register(LibWoverSets.C, "pointed_dripstone",
            (p) -> new PointedDripstoneBlock(Blocks.DRIPSTONE_BLOCK.defaultBlockState(), p));

    /**
     * A pointed dripstone that drips fluid.
     */
    public static final BlockFactory DRIPPING_POINTED_DRIPSTONE = BlockFactories.register(LibWoverSets.C,
            "dripping_pointed_dripstone", (p) -> new DrippingDripstoneBlock(p));

    /** Reads the base block from the drop input; it must be set and not air. */
    private static Block base(FactoryContext ctx) {
        // Null or air is rejected when a block is created through this factory, not when the
        // factory is registered.
        Block base = ctx.input(Structural.CUBE.DROP);
        if (base == null || base == Blocks.AIR) {
            throw new IllegalArgumentException("a terrain block needs the input drop (its base block)");
        }
        return base;
    }

    /**
     * Forces this class' static initialization.
     */
    public static void ensureStaticInitialization() {
    }
}
