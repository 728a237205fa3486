package example;

import de.seltavel.wover.datagen.api.PackBuilder;
import de.seltavel.wover.datagen.api.WoverDataGenEntryPoint;
import de.seltavel.wover.datagen.api.provider.WoverPortalProvider;
import de.seltavel.wover.portal.api.PortalBuilder;
import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalKeys;
import de.seltavel.wover.portal.api.ignition.PortalIgnition;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wover.test.api.gametest.ClassificationCodecSweep;
import de.seltavel.wover.test.api.gametest.EmittedDefinitions;
import de.seltavel.wunderlib.core.api.ModCore;

import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * The sample mod's data generation: wover's providers for the mod's namespace, and its portal. Here the blocks are
 * defined by the mod's code, so it also names the definition files in its resources that the code has outgrown.
 */
public final class ExampleDatagen extends WoverDataGenEntryPoint {
    @Override
    protected ModCore modCore() {
        return ExampleBlocks.C;
    }

    @Override
    public void onInitializeDataGenerator(FabricDataGenerator generator) {
        super.onInitializeDataGenerator(generator);
        var emitted = EmittedDefinitions.verify(modCore().namespace,
                ClassificationCodecSweep.opsFor(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)));
        emitted.problems().forEach(problem -> modCore().LOG.warn("Stale definition file: {}", problem));
    }

    @Override
    protected void onInitializeProviders(PackBuilder pack) {
        pack.addRegistryProvider(Portals::new);
    }

    /** A slate brick frame, two wide and three high inside, lit with flint and steel, leading to the nether. */
    static final class Portals extends WoverPortalProvider {
        Portals(ModCore core) {
            super(core, "Portals");
        }

        @Override
        protected void bootstrap(BootstrapContext<PortalDefinition> ctx) {
            new PortalBuilder(ctx, PortalKeys.portal(ExampleBlocks.C, "gate"))
                    .frame(BuiltInRegistries.BLOCK.getValue(ExampleBlocks.C.id("slate_bricks")))
                    .portalBlock(ExampleBlocks.GATE_PORTAL)
                    .freeShape(2, 3, 2, 3)
                    .ignition(PortalIgnition.useItem(HolderSet.direct(Items.FLINT_AND_STEEL.builtInRegistryHolder()), true))
                    .to(Level.NETHER)
                    .link(LinkStrategy.existingPortal(), LinkStrategy.createPortal())
                    .register();
        }
    }
}
