/*
 * Resolves one key in the npc gift datapack registry, reading it from a bootstrap context, a
 * registry access or a level's registry access. Every lookup goes through the same registry
 * constant.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcGiftBuilder;
import de.seltavel.wover.story.api.NpcGiftDefinition;
import de.seltavel.wover.story.api.NpcGiftKey;
import de.seltavel.wover.story.api.NpcGiftRegistry;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

/**
 * Key of one npc gift entry in its datapack registry. getHolder throws when the entry is
 * missing, while get returns empty for a missing entry.
 */
@ApiStatus.Internal
public record NpcGiftKeyImpl(ResourceKey<NpcGiftDefinition> key) implements NpcGiftKey {

    @Override
    public Holder<NpcGiftDefinition> getHolder(BootstrapContext<?> ctx) {
        return ctx.lookup(NpcGiftRegistry.NPC_GIFT_REGISTRY).getOrThrow(key);
    }

    @Override
    public Holder<NpcGiftDefinition> getHolder(RegistryAccess access) {
        // When this access lacks the gift registry, lookupOrThrow fails before the entry is looked
        // up.
        return access.lookupOrThrow(NpcGiftRegistry.NPC_GIFT_REGISTRY).getOrThrow(key);
    }

    @Override
    public Optional<NpcGiftDefinition> get(Level level) {
        // The empty result covers only a missing entry; a level without the registry still throws.
        return level.registryAccess().lookupOrThrow(NpcGiftRegistry.NPC_GIFT_REGISTRY).getOptional(key);
    }

    @Override
    public NpcGiftBuilder bootstrap(BootstrapContext<NpcGiftDefinition> ctx) {
        // Hands this key, not only the resource key, to the new builder.
        return new NpcGiftBuilder(ctx, this);
    }
}
