package de.seltavel.wover.block;

import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.block.api.classify.BlockDefinitionsEntrypoint;
import de.seltavel.wover.block.api.classify.Material;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.Structural;
import de.seltavel.wover.block.api.terrain.FilledCauldronBlock;
import de.seltavel.wover.datagen.api.WoverDataGenEntryPoint;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.item.api.classify.DefinitionEvents;
import de.seltavel.wover.villager.api.VillagerProfessionKey;
import de.seltavel.wunderlib.core.api.ModCore;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The namespace blocktest of the test content mod (program/src/test/resources/fabric.mod.json): blocks and a villager profession
 * defined in code, which data generation writes as files, and a cauldron registered as the mod starts (main). Its definition
 * files are under data/blocktest/wover/.
 */
public final class BlockTestContent implements ModInitializer, BlockDefinitionsEntrypoint {
    static final ModCore C = ModCore.create("blocktest");

    /** The mod's own cauldron, which the drips of its dripping dripstone (a definition file) fill; registered once the files are. */
    @Override
    public void onInitialize() {
        DefinitionEvents.runtime(C).subscribe(ctx -> {
            ResourceKey<Block> cauldron = ResourceKey.create(Registries.BLOCK, C.id("dripstone_cauldron"));
            Block dripstone = BuiltInRegistries.BLOCK.getValue(C.id("dripping_dripstone"));
            Registry.register(BuiltInRegistries.BLOCK, cauldron, new FilledCauldronBlock(BlockBehaviour.Properties.of().setId(cauldron), dripstone));
        });
    }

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
