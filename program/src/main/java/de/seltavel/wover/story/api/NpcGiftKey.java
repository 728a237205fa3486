package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Handle for one NPC gift entry: key() names it, getHolder resolves it from a bootstrap context or
 * registry access, get reads it through a Level.
 */
public interface NpcGiftKey {
    ResourceKey<NpcGiftDefinition> key();

    Holder<NpcGiftDefinition> getHolder(BootstrapContext<?> registrar);

    Holder<NpcGiftDefinition> getHolder(RegistryAccess registry);

    Optional<NpcGiftDefinition> get(Level level);

    NpcGiftBuilder bootstrap(BootstrapContext<NpcGiftDefinition> ctx);
}
