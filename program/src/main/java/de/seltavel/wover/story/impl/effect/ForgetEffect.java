/*
 * A story effect that removes one remembered key from an NPC's memory in the story state. The
 * codec requires the NPC and the key and defaults the scope to PLAYER. apply fetches the NPC's
 * state, returns early if the NPC is not available, and otherwise calls forget.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.MemoryScope;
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
 * Drops a remembered fact of the NPC at the given scope (the player scope by
 * default). Does nothing while the NPC is not available.
 */
@ApiStatus.Internal
public record ForgetEffect(ResourceKey<NpcDefinition> npc, String key, MemoryScope scope) implements StoryEffect {
    public static final MapCodec<ForgetEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(ForgetEffect::npc),
                    Codec.STRING.fieldOf("key").forGetter(ForgetEffect::key),
                    MemoryScope.CODEC.optionalFieldOf("scope", MemoryScope.PLAYER).forGetter(ForgetEffect::scope))
            .apply(i, ForgetEffect::new));

    @Override
    public MapCodec<ForgetEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        NpcState state = StoryState.get(ctx.server()).npc(npc);
        // Nothing is removed while the NPC is unavailable, and the effect is not retried later, so
        // a forget applied at that time has no result.
        if (!state.isAvailable()) {
            return;
        }
        // The player's UUID is passed whatever the scope, so one call form serves every
        // MemoryScope value.
        state.forget(scope, player.getUUID(), key);
    }
}
