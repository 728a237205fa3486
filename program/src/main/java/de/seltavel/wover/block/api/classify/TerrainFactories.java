package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.api.terrain.BaseTerrainBlock;
import de.seltavel.wover.block.api.terrain.DrippingDripstoneBlock;
import de.seltavel.wover.block.api.terrain.TranslucentAmethystBlock;
import de.seltavel.wover.entrypoint.LibWoverSets;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PointedDripstoneBlock;

/**
 * Block factories for terrain shapes. The terrain factories read their
 * base block from the {@link Structural#CUBE} drop input of the
 * factory context.
 */
public final class TerrainFactories {
    /** A terrain block over its base block. */
    public static final BlockFactory TERRAIN =
            BlockFactories.register(
                    LibWoverSets.C,
                    "terrain",
                    (props, ctx) -> new BaseTerrainBlock(props, terrainBase(ctx), false)
            );

    /** A spreading terrain block over its base block. */
    public static final BlockFactory SPREADING_TERRAIN =
            BlockFactories.register(
                    LibWoverSets.C,
                    "spreading_terrain",
                    (props, ctx) -> new BaseTerrainBlock(props, terrainBase(ctx), true)
            );

    /** Pointed dripstone over the vanilla dripstone block state. */
    public static final BlockFactory POINTED_DRIPSTONE = BlockFactories.register(
            LibWoverSets.C,
            "pointed_dripstone",
            props -> new PointedDripstoneBlock(Blocks.DRIPSTONE_BLOCK.defaultBlockState(), props)
    );

    /** A dripping variant of the pointed dripstone. */
    public static final BlockFactory DRIPPING_POINTED_DRIPSTONE = BlockFactories.register(
            LibWoverSets.C,
            "dripping_pointed_dripstone",
            props -> new DrippingDripstoneBlock(props)
    );

    /** A translucent amethyst block. */
    public static final BlockFactory TRANSLUCENT_AMETHYST = BlockFactories.register(
            LibWoverSets.C,
            "translucent_amethyst",
            TranslucentAmethystBlock::new
    );

    /**
     * Holds only static factories, so it is never instantiated.
     */
    private TerrainFactories() {
    }

    /**
     * The base block is taken from the CUBE drop input. A missing or air base throws
     * IllegalArgumentException while the block is being constructed, so a terrain block is never
     * built without a real base.
     */
    private static Block terrainBase(FactoryContext ctx) {
        Block base = ctx.input(Structural.CUBE.DROP);
        if (base == null || base == Blocks.AIR) {
            throw new IllegalArgumentException(
                    "a terrain block needs the input drop (its base block)"
            );
        }
        return base;
    }

    /** Forces class initialization, which registers the factories above. */
    public static void ensureStaticInitialization() {
        // class init side effect
    }
}
