/*
 * Resolves one key in the npc relationship datapack registry, reading it from a bootstrap context,
 * a registry access or a level's registry access. The two getHolder overloads differ only in where
 * the registry lookup comes from, and get differs from them only in how a missing entry is
 * reported.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcRelationshipBuilder;
import de.seltavel.wover.story.api.NpcRelationshipDefinition;
import de.seltavel.wover.story.api.NpcRelationshipKey;
import de.seltavel.wover.story.api.NpcRelationshipRegistry;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

/**
 * Key of one npc relationship entry in its datapack registry. getHolder throws when the entry is
 * missing, while get returns empty for a missing entry.
 */
@ApiStatus.Internal
public record NpcRelationshipKeyImpl(ResourceKey<NpcRelationshipDefinition> key) implements NpcRelationshipKey {

    @Override
    public Holder<NpcRelationshipDefinition> getHolder(BootstrapContext<?> ctx) {
        return ctx.lookup(NpcRelationshipRegistry.NPC_RELATIONSHIP_REGISTRY).getOrThrow(key);
    }

    @Override
    public Holder<NpcRelationshipDefinition> getHolder(RegistryAccess access) {
        // lookupOrThrow throws when this access has no relationship registry, before the key
        // itself is checked.
        return access.lookupOrThrow(NpcRelationshipRegistry.NPC_RELATIONSHIP_REGISTRY).getOrThrow(key);
    }

    @Override
    public Optional<NpcRelationshipDefinition> get(Level level) {
        // Only a missing entry gives empty; a level whose registry access lacks this registry
        // still throws.
        return level.registryAccess().lookupOrThrow(NpcRelationshipRegistry.NPC_RELATIONSHIP_REGISTRY).getOptional(key);
    }

    @Override
    public NpcRelationshipBuilder bootstrap(BootstrapContext<NpcRelationshipDefinition> ctx) {
        // The builder is given this key object together with the context.
        return new NpcRelationshipBuilder(ctx, this);
    }
}
