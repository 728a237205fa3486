package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.net.BedClaimsPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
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
 * Keeps the client's bed labels in sync with the NPCs' bed claims.
 * <p>
 * Players receive the full list of claimed beds in their current
 * dimension, and single changes are pushed to every player in the
 * affected level.
 */
@ApiStatus.Internal
public final class BedLabels {

    /**
     * Sends claim payloads. {@link #NETWORK} sends over the real channel;
     * {@link #setSender} can replace it, and passing {@code null} there
     * restores {@link #NETWORK}.
     */
    public interface Sender {
        boolean canSend(ServerPlayer player);

        void send(ServerPlayer player, BedClaimsPayload payload);
    }

    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(ServerPlayer player) {
            return ServerPlayNetworking.canSend(player, BedClaimsPayload.TYPE);
        }

        @Override
        public void send(ServerPlayer player, BedClaimsPayload payload) {
            ServerPlayNetworking.send(player, payload);
        }
    };

    /**
     * The field is volatile, so a sender set on one thread is seen by sends on other threads.
     */
    private static volatile Sender sender = NETWORK;

    private BedLabels() {
    }

    public static void setSender(@Nullable Sender sender) {
        // Null restores NETWORK, so sender is never null.
        BedLabels.sender = sender != null ? sender : NETWORK;
    }

    public static List<BedClaimsPayload.Claim> claims(StoryState state, ResourceKey<Level> dimension) {
        List<BedClaimsPayload.Claim> claims = new ArrayList<>();
        for (var id : state.npcIds()) {
            var npc = state.npc(id);
            // NPCs without a bed are left out.
            if (npc.bed().isEmpty()) continue;
            // NPCs with no home, or with a home in another dimension, are also left out. The
            // home's dimension is what is checked, not the bed's.
            if (npc.home().filter(h -> h.dimension().equals(dimension)).isEmpty()) continue;
            claims.add(new BedClaimsPayload.Claim(npc.bed().get(), Optional.of(NpcKeys.npc(id).name())));
        }
        return claims;
    }

    public static void sendAll(ServerPlayer player) {
        // Players whose client cannot receive this payload type are skipped.
        if (!sender.canSend(player)) return;
        var state = StoryState.get(player.level().getServer());
        // true marks this as the full claim list for the player's dimension. changed sends false
        // with a single claim.
        sender.send(player, new BedClaimsPayload(true, claims(state, player.level().dimension())));
    }

    public static void changed(ServerLevel level, BlockPos pos, @Nullable Component name) {
        // pos is copied with immutable() so a mutable position cannot change after the payload is
        // built. A null name becomes an empty Optional.
        var payload = new BedClaimsPayload(
                false,
                List.of(new BedClaimsPayload.Claim(pos.immutable(), Optional.ofNullable(name)))
        );
        // Only players in this level receive the change.
        for (var player : level.players()) {
            if (sender.canSend(player)) {
                sender.send(player, payload);
            }
        }
    }
}
