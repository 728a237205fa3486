/*
 * Handle to one companion definition's registry entry. It offers the resource key, holder lookups
 * at bootstrap or from loaded registries, a lookup through a level, and a builder for data
 * generation.
 */
package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Two characters who appear together, see {@link NpcCompanionDefinition}.
 */
public interface NpcCompanionKey {
    /**
     * The builder registers its definition under this key, and its build() errors quote this key's
     * identifier.
     */
    ResourceKey<NpcCompanionDefinition> key();

    Holder<NpcCompanionDefinition> getHolder(BootstrapContext<?> ctx);

    Holder<NpcCompanionDefinition> getHolder(RegistryAccess registries);

    Optional<NpcCompanionDefinition> get(Level level);

    NpcCompanionBuilder bootstrap(BootstrapContext<NpcCompanionDefinition> ctx);
}
