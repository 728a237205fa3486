package example;

import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.block.api.classify.BlockDefinitionsEntrypoint;
import de.seltavel.wover.block.api.classify.BlockKey;
import de.seltavel.wover.block.api.classify.Flags;
import de.seltavel.wover.block.api.classify.KindTemplates;
import de.seltavel.wover.block.api.classify.Material;
import de.seltavel.wover.block.api.classify.MaterialValues;
import de.seltavel.wover.block.api.classify.Structural;
import de.seltavel.wover.item.api.ItemRegistry;
import de.seltavel.wover.item.api.classify.Consumable;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.portal.api.PortalKinds;
import de.seltavel.wover.portal.api.PortalMaterials;
import de.seltavel.wover.portal.api.WoverPortalBlock;
import de.seltavel.wover.sets.api.classify.BlockSet;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The sample mod's blocks, a block set and an item, defined in code by their classification: data generation writes them as files. */
public final class ExampleBlocks implements BlockDefinitionsEntrypoint {
    static final ModCore C = ModCore.create("wover_example");
    static final BlockKey<WoverPortalBlock> GATE_PORTAL = BlockRegistry.forMod(C).key("gate_portal", WoverPortalBlock.class);

    @Override
    public void defineBlocks(DefinitionContext ctx) {
        BlockRegistry blocks = BlockRegistry.forMod(C);
        // Harder than stone; the emitted file in the mod's resources predates this and is stale.
        blocks.key("slate_bricks", Block.class).defineAs(ctx, Structural.CUBE, Material.STONE.base())
                .override(MaterialValues.STRENGTH, 2f, 6f).register();
        // Wooden blocks burn: the material makes them flammable. An axe strips the planks to the smooth planks.
        Block smooth = blocks.key("smooth_ash_planks", Block.class)
                .defineAs(ctx, Structural.CUBE, Material.WOOD.base()).register();
        blocks.key("ash_planks", Block.class)
                .defineAs(ctx, Structural.CUBE, Material.WOOD.base())
                .flag(Flags.STRIPABLE.with(smooth))
                .register();
        // The block inside the sample's portal (ExampleDatagen writes the portal itself).
        GATE_PORTAL.defineAs(ctx, PortalKinds.PORTAL, PortalMaterials.PORTAL).register();
        // The slate family: a cube and the stairs, slab and wall made of it, with their recipes.
        BlockSet.of(C, Material.STONE.base()).named("slate")
                .source(Structural.CUBE)
                .kindsFromTemplate(KindTemplates.COMMON_STONE_SHAPES)
                .register(ctx);
        ItemRegistry.forMod(C).key("trail_mix", Item.class).defineAs(ctx, Consumable.FOOD)
                .input(Consumable.NUTRITION, 4)
                .buildAndRegister();
    }
}
