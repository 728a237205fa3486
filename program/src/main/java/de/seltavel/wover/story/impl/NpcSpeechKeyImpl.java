/*
 * Resolves one key in the npc speech datapack registry, reading it from a bootstrap context, a
 * registry access or a level's registry access. Every lookup uses the same registry constant.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcSpeechBuilder;
import de.seltavel.wover.story.api.NpcSpeechDefinition;
import de.seltavel.wover.story.api.NpcSpeechKey;
import de.seltavel.wover.story.api.NpcSpeechRegistry;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

/**
 * Key of one npc speech entry in its datapack registry. getHolder throws when the entry is
 * missing, while get returns empty for a missing entry.
 */
@ApiStatus.Internal
public record NpcSpeechKeyImpl(ResourceKey<NpcSpeechDefinition> key) implements NpcSpeechKey {

    @Override
    public Holder<NpcSpeechDefinition> getHolder(BootstrapContext<?> ctx) {
        return ctx.lookup(NpcSpeechRegistry.NPC_SPEECH_REGISTRY).getOrThrow(key);
    }

    @Override
    public Holder<NpcSpeechDefinition> getHolder(RegistryAccess access) {
        // If this access has no speech registry, lookupOrThrow fails before the entry is looked
        // up.
        return access.lookupOrThrow(NpcSpeechRegistry.NPC_SPEECH_REGISTRY).getOrThrow(key);
    }

    @Override
    public Optional<NpcSpeechDefinition> get(Level level) {
        // A registry missing from the level still throws; empty means only that the entry is
        // absent.
        return level.registryAccess().lookupOrThrow(NpcSpeechRegistry.NPC_SPEECH_REGISTRY).getOptional(key);
    }

    @Override
    public NpcSpeechBuilder bootstrap(BootstrapContext<NpcSpeechDefinition> ctx) {
        // Passes this key object, with the context, to the new builder.
        return new NpcSpeechBuilder(ctx, this);
    }
}
