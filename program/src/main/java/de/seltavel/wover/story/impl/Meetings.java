package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryCriteria;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.StoryTriggerEvents;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;

import org.jetbrains.annotations.ApiStatus;

/// Records when a player meets a story character for the first time and
/// sets the initial relationship.
@ApiStatus.Internal
public final class Meetings {
    /// Which distance, in blocks, counts as a face-to-face meeting.
    public static final int MEET_DISTANCE = 8;

    private Meetings() {}

    /// Records a meeting without triggers; returns whether it was the first.
    public static boolean meet(MinecraftServer server, UUID player, ResourceKey<NpcDefinition> npc) {
        // This overload never fires triggers or makes the character react.
        return rollMeeting(server, player, npc);
    }

    /// Records a meeting and, if it was the first, fires the triggers and
    /// lets the character react. Returns whether it was the first.
    public static boolean meet(ServerPlayer player, ResourceKey<NpcDefinition> npc) {
        boolean first = rollMeeting(player.level().getServer(), player.getUUID(), npc);
        // Triggers and the reaction happen only on the first meeting, so meeting again fires
        // nothing.
        if (first) {
            announce(player, npc);
            StorySpeech.react(player.level().getServer(), NpcKeys.npc(npc.identifier()),
                    "meet", player);
        }
        return first;
    }

    private static void announce(ServerPlayer player, ResourceKey<NpcDefinition> npc) {
        // The meeting is already recorded by now; a failing trigger is only logged and does not
        // undo it.
        try {
            StoryTriggerEvents.npcMet(player, NpcKeys.npc(npc.identifier()));
            StoryCriteria.NPC_MET.trigger(player, npc);
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("Meeting " + player.getPlainTextName() + " and {} failed", npc.identifier(), e);
        }
    }

    private static boolean rollMeeting(MinecraftServer server, UUID player, ResourceKey<NpcDefinition> npc) {
        NpcState state = StoryState.get(server).npc(npc);
        // The initial relationship comes from the definition; if the definition is not registered,
        // it starts at 0.
        IntProvider initial = server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(npc)
                .map(d -> d.relationship().initialPlayer())
                .orElse(ConstantInt.of(0));
        // Game time and randomness come from the overworld, whatever level the player is in.
        return meet(
                state,
                player,
                server.overworld().getGameTime(),
                initial,
                server.overworld().getRandom()
        );
    }

    /// Meets every candidate the awake, bound character can see within
    /// [#MEET_DISTANCE] blocks. Returns how many players met it for the first time.
    public static int meetNearby(StoryNpc npc, Iterable<? extends ServerPlayer> candidates) {
        // Only a live, unremoved character on the server side can be met.
        if (!(npc.level() instanceof ServerLevel level) || npc.isRemoved() || !npc.isAlive()) {
            return 0;
        }
        if (npc.isSleeping()) return 0;
        MinecraftServer server = level.getServer();
        Optional<NpcKey> character = npc.character();
        // Bodies with no character or not bound to it do not count as meetings.
        if (character.isEmpty() || !npc.isBound(server)) return 0;

        NpcState state = character.get().state(server);
        int met = 0;
        for (ServerPlayer player : candidates) {
            // The cheap checks, including whether the player already met the character, come
            // before distance and line of sight.
            if (player.isSpectator() || !player.isAlive()
                    || player.level() != level
                    || state.hasMet(player.getUUID())) continue;
            // Squared distances are compared: 8 * 8 = 64, so a player exactly 8 blocks away still
            // counts.
            if (npc.distanceToSqr(player) > (double) MEET_DISTANCE * MEET_DISTANCE) continue;
            if (!npc.hasLineOfSight(player)) continue;
            if (meet(player, character.get().key())) met++;
        }
        return met;
    }

    /// Marks the player as met and samples the initial relationship; returns
    /// `false` if the player had already met the character.
    public static boolean meet(NpcState state, UUID player, long gameTime, IntProvider initial, RandomSource random) {
        // markMet returns false for a player already met, so an existing relationship is never
        // overwritten.
        if (!state.markMet(player, gameTime)) return false;
        state.setRelationship(player, initial.sample(random));
        return true;
    }
}
