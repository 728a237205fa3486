/*
 * Resolves one key in the npc companion datapack registry, reading it from a bootstrap context, a
 * registry access or a level's registry access. As a record, two instances holding the same key
 * are equal.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcCompanionBuilder;
import de.seltavel.wover.story.api.NpcCompanionDefinition;
import de.seltavel.wover.story.api.NpcCompanionKey;
import de.seltavel.wover.story.api.NpcCompanionRegistry;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

/**
 * Key of one npc companion entry in its datapack registry. getHolder throws when the entry is
 * missing, while get returns empty for a missing entry.
 */
@ApiStatus.Internal
public record NpcCompanionKeyImpl(ResourceKey<NpcCompanionDefinition> key) implements NpcCompanionKey {

    @Override
    public Holder<NpcCompanionDefinition> getHolder(BootstrapContext<?> ctx) {
        return ctx.lookup(NpcCompanionRegistry.NPC_COMPANION_REGISTRY).getOrThrow(key);
    }

    @Override
    public Holder<NpcCompanionDefinition> getHolder(RegistryAccess access) {
        // lookupOrThrow fails first when this access has no such registry at all, before the key
        // is tried.
        return access.lookupOrThrow(NpcCompanionRegistry.NPC_COMPANION_REGISTRY).getOrThrow(key);
    }

    @Override
    public Optional<NpcCompanionDefinition> get(Level level) {
        // A registry absent from the level still throws here, so only a missing entry in a present
        // registry gives empty.
        return level.registryAccess().lookupOrThrow(NpcCompanionRegistry.NPC_COMPANION_REGISTRY).getOptional(key);
    }

    @Override
    public NpcCompanionBuilder bootstrap(BootstrapContext<NpcCompanionDefinition> ctx) {
        // The builder receives this key object along with the context.
        return new NpcCompanionBuilder(ctx, this);
    }
}
