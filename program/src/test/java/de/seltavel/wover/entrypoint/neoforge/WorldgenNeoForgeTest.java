/*
 * Constructing each of the five NeoForge mod classes registers its entry points with the shared
 * Entrypoints store as a side effect, and the test then reads them back by key and type. All five
 * are built before anything is read, because the expected counts cover every module at once.
 * Calling the datapack registry entry points should then add the surface rule registry to the list
 * that RegistryDataLoader loads.
 */
package de.seltavel.wover.entrypoint.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.entrypoint.LibWoverSurface;
import de.seltavel.wover.entrypoint.LibWoverWorldGenerator;
import de.seltavel.wover.surface.impl.SurfaceRuleRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryEntrypoint;
import de.seltavel.wunderlib.loader.api.WunderInitializer;
import de.seltavel.wunderlib.loader.impl.Entrypoints;

import java.util.List;

import net.minecraft.resources.RegistryDataLoader;
import net.neoforged.fml.ModContainer;

import org.junit.jupiter.api.Test;

/** On NeoForge the world generation modules' @Mod classes declare their main and datapack registry entry points in code. */
class WorldgenNeoForgeTest {
    @Test
    void theModClassesDeclareTheirEntryPoints() {
        // Only the constructors run here, and each is given a ModContainer with its own mod id;
        // their effect shows up only later, through Entrypoints.get.
        new LibWoverBiomeNeoForge(new ModContainer("wover_biome"));
        new LibWoverFeatureNeoForge(new ModContainer("wover_feature"));
        new LibWoverSurfaceNeoForge(new ModContainer("wover_surface"));
        new LibWoverWorldGeneratorNeoForge(new ModContainer("wover_generator"));
        new LibWoverWorldPresetNeoForge(new ModContainer("wover_preset"));

        List<WunderInitializer> main = Entrypoints.get("main", WunderInitializer.class);
        // The five constructed classes together yield five main initializers, and the surface and
        // world generator modules must be among them.
        assertEquals(5, main.size());
        assertTrue(main.stream().anyMatch(LibWoverSurface.class::isInstance));
        assertTrue(main.stream().anyMatch(LibWoverWorldGenerator.class::isInstance));
        List<DatapackRegistryEntrypoint> registries = Entrypoints.get("wunder.datapack.registry", DatapackRegistryEntrypoint.class);
        // Four datapack registry entry points are expected across the five modules.
        assertEquals(4, registries.size());
        // The registries only reach RegistryDataLoader once these entry points run, so the check
        // below would fail if this line were left out; it compares keys with ==, so it relies on
        // the identical key object being registered.
        registries.forEach(DatapackRegistryEntrypoint::registerDatapackRegistries);
        assertTrue(RegistryDataLoader.registries().stream().anyMatch(r -> r.key() == SurfaceRuleRegistryImpl.SURFACE_RULE_REGISTRY));
    }
}
