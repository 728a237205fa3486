/*
 * Test content mod "portaltest": it registers the portal block "gate_portal" through the block
 * definitions entrypoint, and it writes the portal definition "gate" through its data generation
 * provider. The block key, modCore() and the portal key all use the single ModCore C, so they
 * share the namespace. PortalStart looks up the block and casts it, and the travel tests rely on
 * the definition's nether destination and its links.
 */
package de.seltavel.wover.portal;

import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.block.api.classify.BlockDefinitionsEntrypoint;
import de.seltavel.wover.block.api.classify.BlockKey;
import de.seltavel.wover.datagen.api.PackBuilder;
import de.seltavel.wover.datagen.api.WoverDataGenEntryPoint;
import de.seltavel.wover.datagen.api.provider.WoverPortalProvider;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.portal.api.PortalBuilder;
import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalKeys;
import de.seltavel.wover.portal.api.PortalKinds;
import de.seltavel.wover.portal.api.PortalMaterials;
import de.seltavel.wover.portal.api.WoverPortalBlock;
import de.seltavel.wover.portal.api.ignition.PortalIgnition;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wunderlib.core.api.ModCore;

import net.minecraft.core.HolderSet;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * The test content mod "portaltest" (test resources' fabric.mod.json): its portal block, defined
 * by the portal kind, and its portal "gate", which its data generation writes.
 */
public final class PortalTestMod extends WoverDataGenEntryPoint implements BlockDefinitionsEntrypoint {
    static final ModCore C = ModCore.create("portaltest");
    /**
     * The key is typed WoverPortalBlock, which is what makes the cast to WoverPortalBlock in
     * PortalStart hold.
     */
    static final BlockKey<WoverPortalBlock> GATE_PORTAL = BlockRegistry.forMod(C).key("gate_portal", WoverPortalBlock.class);

    @Override
    public void defineBlocks(DefinitionContext ctx) {
        // The block is defined with the portal kind and the portal material, and register() adds
        // it during block definition.
        GATE_PORTAL.defineAs(ctx, PortalKinds.PORTAL, PortalMaterials.PORTAL).register();
    }

    @Override
    protected ModCore modCore() {
        return C;
    }

    @Override
    protected void onInitializeProviders(PackBuilder pack) {
        // The provider is created from a constructor reference that takes this mod's core.
        pack.addRegistryProvider(Portals::new);
    }

    static final class Portals extends WoverPortalProvider {
        Portals(ModCore core) {
            super(core, "Portals");
        }

        @Override
        protected void bootstrap(BootstrapContext<PortalDefinition> ctx) {
            // The rows are 4 cells wide and 5 tall around a 2×3 interior of zeros, which is what
            // PortalStart.frame(level, corner, 2, 3) builds. The links are listed as an existing
            // portal, then creating one, and the travel test expects a portal to be built in the
            // nether when none stands there yet.
            new PortalBuilder(ctx, PortalKeys.portal(C, "gate"))
                    .frame(Blocks.OBSIDIAN)
                    .portalBlock(GATE_PORTAL)
                    .shape("1111", "1001", "1001", "1001", "1111")
                    .ignition(PortalIgnition.useItem(HolderSet.direct(Items.FLINT_AND_STEEL.builtInRegistryHolder()), true))
                    .to(Level.NETHER)
                    .scale(1)
                    .link(LinkStrategy.existingPortal(), LinkStrategy.createPortal())
                    .register();
        }
    }
}
