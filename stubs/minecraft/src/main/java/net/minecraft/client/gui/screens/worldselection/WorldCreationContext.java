// Stand-in for Minecraft (not served from Maven Central): what a new world is created with: its options, its dimensions as
// chosen so far, and the registries of its data packs that they were read with.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.BiFunction;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public record WorldCreationContext(WorldOptions options, WorldDimensions selectedDimensions, RegistryAccess.Frozen worldgenLoadContext) {
    public WorldCreationContext withDimensions(DimensionsUpdater updater) {
        return new WorldCreationContext(options, updater.apply(worldgenLoadContext, selectedDimensions), worldgenLoadContext);
    }

    /** Changes the dimensions of a world being created. */
    @FunctionalInterface
    public interface DimensionsUpdater extends BiFunction<RegistryAccess.Frozen, WorldDimensions, WorldDimensions> {
    }
}
