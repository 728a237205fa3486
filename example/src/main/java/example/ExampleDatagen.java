package example;

import de.seltavel.wover.datagen.api.WoverDataGenEntryPoint;
import de.seltavel.wover.test.api.gametest.ClassificationCodecSweep;
import de.seltavel.wover.test.api.gametest.EmittedDefinitions;
import de.seltavel.wunderlib.core.api.ModCore;

import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * The sample mod's data generation: wover's providers for the mod's namespace. Here the blocks are defined by the
 * mod's code, so it also names the definition files in its resources that the code has outgrown.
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
}
