package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.net.BedClaimsPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.NetworkRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps a player's client in step with the beds claimed by story characters.
 * <p>
 * A full list of the claims in the player's level is sent with
 * {@link #sendAll(ServerPlayer)}; after that it is one small message per bed
 * that changes.
 * <p>
 * The {@link Sender} seam is here so the decisions are testable without a
 * running game; in a real game the network is used.
 *
 * @see BedClaimsPayload
 */
@ApiStatus.Internal
public final class BedLabels {
    /**
     * How BedLabels talks to the player's client.
     */
    public interface Sender {
        /**
         * @param player the player
         * @return {@code true} if the client speaks bed-labels at all
         */
        boolean canSend(ServerPlayer player);

        /**
         * @param player  the player
         * @param payload the claims
         */
        void send(ServerPlayer player, BedClaimsPayload payload);
    }

    private BedLabels() {
    }

    /**
     * The real wire: a player counts as reachable only if their client accepts the bed-claims
     * channel.
     */
    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(ServerPlayer player) {
            return NetworkRegistry.canSend(player, StoryMessages.BED_CLAIMS);
        }

        @Override
        public void send(ServerPlayer player, BedClaimsPayload payload) {
            NetworkRegistry.sendToClient(player, StoryMessages.BED_CLAIMS, payload);
        }
    };

    /**
     * Volatile, so a sender swapped in by setSender is seen by every thread that sends afterwards.
     */
    private static volatile Sender sender = NETWORK;

    /**
     * Routes wire traffic. {@code null} restores the network sender, like
     * {@link EntangledCompasses#setSender(EntangledCompasses.Sender)}.
     *
     * @param sender the sender, or {@code null}
     */
    public static void setSender(@Nullable Sender sender) {
        // Null maps back to NETWORK, so the field is never null.
        BedLabels.sender = sender == null ? NETWORK : sender;
    }

    /**
     * The claims of a level: every bed of a story character whose home is in
     * that level. Free of network state, so the server-side truth is
     * checkable on its own.
     *
     * @param state     the story save data
     * @param dimension the level
     * @return the claims
     */
    public static List<BedClaimsPayload.Claim> claims(StoryState state, ResourceKey<Level> dimension) {
        List<BedClaimsPayload.Claim> claims = new ArrayList<>();
        for (Identifier id : state.npcIds()) {
            NpcState npc = state.npc(id);
            // A character without a bed contributes nothing.
            if (npc.bed().isEmpty()) continue;
            // Claims are filtered by the dimension of the character's home, not of the bed. A
            // character without a home is skipped even if it has a bed.
            if (npc.home().filter(h -> h.dimension().equals(dimension)).isEmpty()) continue;

            // The full list always carries a name, taken from the character's key.
            claims.add(new BedClaimsPayload.Claim(
                    npc.bed().get(),
                    Optional.of(NpcKeys.npc(id).name())
            ));
        }
        return claims;
    }

    /**
     * Sends a client all claims of the level the player is in, replacing
     * what it knew.
     *
     * @param player the player
     */
    public static void sendAll(ServerPlayer player) {
        // Clients without the channel are skipped before the save data is even read.
        if (!sender.canSend(player)) return;

        StoryState state = StoryState.get(player.level().getServer());
        // The true flag marks the list as a full replacement. changed sends false for a single-bed
        // update.
        sender.send(player, new BedClaimsPayload(true, claims(state, player.level().dimension())));
    }

    /**
     * Tells every client in a level about one bed whose claim changed.
     *
     * @param level     the level the bed is in
     * @param pos       the bed
     * @param name      its claiming character, or {@code null}
     */
    public static void changed(ServerLevel level, BlockPos pos, @Nullable Component name) {
        // One payload is built and shared by every player in the level. A null name travels as an
        // empty Optional. immutable() detaches the payload from a mutable position the caller may
        // keep changing.
        BedClaimsPayload payload = new BedClaimsPayload(
                false,
                List.of(new BedClaimsPayload.Claim(pos.immutable(), Optional.ofNullable(name)))
        );
        for (ServerPlayer player : level.players()) {
            // Reachability is decided per player, so mixed clients in one level are fine.
            if (sender.canSend(player)) sender.send(player, payload);
        }
    }
}
