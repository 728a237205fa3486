/*
 * Stores the overworld's current game time as a memory value under a key in an NPC's state. The
 * value is scoped by MemoryScope and passed along with the acting player's UUID and the context's
 * quest. The NPC state is fetched from StoryState for this server, and nothing is written when
 * that state reports it is not available.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.api.StoryState;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Stamps the overworld's current game-time (Minecraft ticks) into a memory cell.
 */
@ApiStatus.Internal
public record RememberTimeEffect(ResourceKey<NpcDefinition> npc, String key, MemoryScope scope) implements StoryEffect {

    /**
     * "npc" and "key" are required; "scope" falls back to MemoryScope.PLAYER when omitted.
     */
    public static final MapCodec<RememberTimeEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(RememberTimeEffect::npc),
            Codec.STRING.fieldOf("key").forGetter(RememberTimeEffect::key),
            MemoryScope.CODEC.optionalFieldOf("scope", MemoryScope.PLAYER).forGetter(RememberTimeEffect::scope)
    ).apply(i, RememberTimeEffect::new));

    @Override
    public MapCodec<RememberTimeEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        NpcState state = StoryState.get(ctx.server()).npc(npc);
        if (!state.isAvailable()) return;
        // getGameTime is a long; capping it at Integer.MAX_VALUE before the cast makes large
        // values saturate instead of wrapping. Example: at 3,000,000,000 ticks the stored value is
        // 2,147,483,647 rather than a negative number.
        int now = (int) Math.min(Integer.MAX_VALUE, ctx.server().overworld().getGameTime());
        // The player's UUID and ctx.quest() are passed for every scope, including scopes that are
        // not per player.
        state.remember(scope, player.getUUID(), key, MemoryValue.of(now), ctx.quest());
    }
}
