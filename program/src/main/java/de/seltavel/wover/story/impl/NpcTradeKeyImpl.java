/*
 * Resolves one key in the npc trade datapack registry, reading it from a bootstrap context, a
 * registry access or a level's registry access. Every lookup goes through the same registry
 * constant.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcTradeBuilder;
import de.seltavel.wover.story.api.NpcTradeDefinition;
import de.seltavel.wover.story.api.NpcTradeKey;
import de.seltavel.wover.story.api.NpcTradeRegistry;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

/**
 * Key of one npc trade entry in its datapack registry. getHolder throws when the entry is
 * missing, while get returns empty for a missing entry.
 */
@ApiStatus.Internal
public record NpcTradeKeyImpl(ResourceKey<NpcTradeDefinition> key) implements NpcTradeKey {

    @Override
    public Holder<NpcTradeDefinition> getHolder(BootstrapContext<?> ctx) {
        return ctx.lookup(NpcTradeRegistry.NPC_TRADE_REGISTRY).getOrThrow(key);
    }

    @Override
    public Holder<NpcTradeDefinition> getHolder(RegistryAccess access) {
        // lookupOrThrow fails when this access holds no trade registry, before the key is tried.
        return access.lookupOrThrow(NpcTradeRegistry.NPC_TRADE_REGISTRY).getOrThrow(key);
    }

    @Override
    public Optional<NpcTradeDefinition> get(Level level) {
        // Empty is returned only for a missing entry; a level without the trade registry still
        // throws.
        return level.registryAccess().lookupOrThrow(NpcTradeRegistry.NPC_TRADE_REGISTRY).getOptional(key);
    }

    @Override
    public NpcTradeBuilder bootstrap(BootstrapContext<NpcTradeDefinition> ctx) {
        // The new builder receives this key object along with the context.
        return new NpcTradeBuilder(ctx, this);
    }
}
