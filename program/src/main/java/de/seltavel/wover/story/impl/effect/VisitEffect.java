package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.Visits;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Starts a character's visit to a player.
 *
 * @param npc    the character
 * @param player the player to visit, or absent for the acting player
 */
@ApiStatus.Internal
public record VisitEffect(ResourceKey<NpcDefinition> npc, Optional<UUID> player) implements StoryEffect {
    /**
     * "player" must be a UUID in string form. Player names are not accepted.
     */
    public static final MapCodec<VisitEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(VisitEffect::npc),
            UUIDUtil.STRING_CODEC.optionalFieldOf("player").forGetter(VisitEffect::player)
    ).apply(i, VisitEffect::new));

    @Override
    public MapCodec<VisitEffect> codec() {
        return CODEC;
    }

    /**
     * The parameter is named actor because a parameter named player would shadow the record
     * component holding the optional target UUID.
     */
    @Override
    public void apply(ServerPlayer actor, StoryEffectContext ctx) {
        // a named player who is not online yields null and skips the visit
        ServerPlayer target = player.isPresent()
                ? ctx.server().getPlayerList().getPlayer(player.get())
                : actor;
        if (target == null) return;

        // The visit goes to the resolved target, which is not the actor when a UUID was given.
        Visits.start(ctx.server(), NpcKeys.npc(npc.identifier()), target);
    }
}
