/*
 * Moves an NPC to an NpcTeleportTarget by handing the server, the NPC key, the target, the hidden
 * flag and the acting player to NpcTeleports.teleport. How the target is resolved and what hiding
 * does are decided in NpcTeleports, not in this record.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcTeleportTarget;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.NpcTeleports;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Teleports an NPC to the given target, optionally hidden.
 */
@ApiStatus.Internal
public record TeleportNpcEffect(ResourceKey<NpcDefinition> npc, NpcTeleportTarget to,
                                boolean hidden) implements StoryEffect {
    /**
     * "npc" and "to" are required; "hidden" defaults to false, so a teleport is hidden only when
     * the data sets it.
     */
    public static final MapCodec<TeleportNpcEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(TeleportNpcEffect::npc),
            NpcTeleportTarget.CODEC.fieldOf("to").forGetter(TeleportNpcEffect::to),
            Codec.BOOL.optionalFieldOf("hidden", false).forGetter(TeleportNpcEffect::hidden)
    ).apply(i, TeleportNpcEffect::new));

    @Override
    public MapCodec<TeleportNpcEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // No check on the NPC's state is made here before delegating; the acting player is
        // forwarded as the last argument.
        NpcTeleports.teleport(ctx.server(), npc, to, hidden, player);
    }
}
