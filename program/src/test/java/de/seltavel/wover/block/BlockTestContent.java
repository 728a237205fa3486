package de.seltavel.wover.block;

import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.block.api.classify.BlockDefinitionsEntrypoint;
import de.seltavel.wover.block.api.classify.Material;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.Structural;
import de.seltavel.wover.datagen.api.WoverDataGenEntryPoint;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.villager.api.VillagerProfessionKey;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.world.level.block.Block;

/**
 * The namespace blocktest of the test content mod (program/src/test/resources/fabric.mod.json): blocks and a villager profession
 * defined in code, which data generation writes as files. Its definition files are under data/blocktest/wover/.
 */
public final class BlockTestContent implements BlockDefinitionsEntrypoint {
    static final ModCore C = ModCore.create("blocktest");

    @Override
    public void defineBlocks(DefinitionContext ctx) {
        BlockRegistry blocks = BlockRegistry.forMod(C);
        // Three stone blocks override the strength alike: the override audit proposes it for promotion.
        Block marble = null;
        for (String name : new String[]{"marble", "granite_tiles", "basalt_bricks"}) {
            Block block = blocks.key(name, Block.class)
                    .defineAs(ctx, Structural.CUBE, Material.STONE.base())
                    .override(MaterialValues.STRENGTH, 3f, 9f)
                    .register();
            if (marble == null) marble = block;
        }
        VillagerProfessionKey.of(C, "sculptor").defineAs(ctx).workstation(marble).defaultTrades().register();
    }

    /** The content mod's data generation: wover's providers for its namespace. */
    public static final class Datagen extends WoverDataGenEntryPoint {
        @Override
        protected ModCore modCore() {
            return C;
        }
    }
}
