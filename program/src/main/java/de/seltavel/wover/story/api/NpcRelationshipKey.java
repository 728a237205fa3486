/*
 * Handle for one NPC relationship entry: key() names it, getHolder resolves it from a bootstrap
 * context or registry access, and bootstrap starts an NpcRelationshipBuilder.
 */
package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface NpcRelationshipKey {
    ResourceKey<NpcRelationshipDefinition> key();

    Holder<NpcRelationshipDefinition> getHolder(BootstrapContext<?> registrar);

    Holder<NpcRelationshipDefinition> getHolder(RegistryAccess registry);

    Optional<NpcRelationshipDefinition> get(Level level);

    NpcRelationshipBuilder bootstrap(BootstrapContext<NpcRelationshipDefinition> ctx);
}
