/*
 * Interface for a handle on one button definition, exposing its registry key and ways to reach the
 * definition as a holder, from a level, or as a builder during bootstrap.
 */
package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface ButtonKey {
    ResourceKey<ButtonDefinition> key();

    Holder<ButtonDefinition> getHolder(BootstrapContext<?> context);

    Holder<ButtonDefinition> getHolder(RegistryAccess registries);

    Optional<ButtonDefinition> get(Level level);

    ButtonBuilder bootstrap(BootstrapContext<ButtonDefinition> context);
}
