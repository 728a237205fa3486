/*
 * A story effect that removes this player's hurt permission for one NPC from the server-wide story
 * state, undoing what AllowHurtEffect stores. It needs only the NPC key: apply looks up the NPC's
 * state through StoryState and calls forbidHurt with the player's UUID.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.api.StoryState;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/** Withdraws the player's permission to hurt the NPC. */
@ApiStatus.Internal
public record ForbidHurtEffect(ResourceKey<NpcDefinition> npc) implements StoryEffect {
    public static final MapCodec<ForbidHurtEffect> CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(ForbidHurtEffect::npc))
                    .apply(i, ForbidHurtEffect::new));

    @Override
    public MapCodec<ForbidHurtEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // Unlike ForgetEffect, this applies no availability check before changing the NPC's state.
        StoryState.get(ctx.server()).npc(npc).forbidHurt(player.getUUID());
    }
}
