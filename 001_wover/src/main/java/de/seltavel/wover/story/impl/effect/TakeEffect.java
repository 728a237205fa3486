/*
 * Removes items that match a StoryItemMatch from the acting player. If anything was removed, it
 * reports the taken stack through ItemToasts.took, together with an optional NPC key. That key is
 * the data's "from_npc" when present, otherwise the context's speaker.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.api.StoryItemMatch;
import de.seltavel.wover.story.impl.ItemToasts;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;

/**
 * Takes matching items from the player. Does nothing further if nothing was taken.
 */
@ApiStatus.Internal
public record TakeEffect(StoryItemMatch match, Optional<ResourceKey<NpcDefinition>> fromNpc) implements StoryEffect {
    /**
     * StoryItemMatch.MAP_CODEC adds its fields directly to the effect's own map, beside
     * "from_npc", instead of under a nested key.
     */
    public static final MapCodec<TakeEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            StoryItemMatch.MAP_CODEC.forGetter(TakeEffect::match),
            NpcRegistry.KEY_CODEC.optionalFieldOf("from_npc").forGetter(TakeEffect::fromNpc)
    ).apply(i, TakeEffect::new));

    @Override
    public MapCodec<TakeEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        ItemStack taken = match.takeFrom(player);
        // The returned stack is empty when nothing matched or nothing could be taken, and then no
        // toast is sent.
        if (taken.isEmpty()) return;
        // Explicit from_npc if given, otherwise the context's speaker.
        ItemToasts.took(ctx.server(), player, taken, fromNpc.or(ctx::speaker));
    }
}
