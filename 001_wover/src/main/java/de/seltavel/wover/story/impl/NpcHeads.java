package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.impl.net.NpcHeadsPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/// Sends the head appearance of every registered
/// [de.seltavel.wover.story.api.NpcDefinition] to clients in one payload.
@ApiStatus.Internal
public final class NpcHeads {
    /// Delivers head payloads to players; replaceable, e.g. for tests.
    public interface Sender {
        /// Whether the player can receive the payload.
        boolean canSend(ServerPlayer player);

        /// Sends the payload to the player.
        void send(ServerPlayer player, NpcHeadsPayload payload);
    }

    /// The default sender, using Fabric networking.
    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(ServerPlayer player) {
            return ServerPlayNetworking.canSend(
                    player, NpcHeadsPayload.TYPE
            );
        }

        @Override
        public void send(ServerPlayer player, NpcHeadsPayload payload) {
            ServerPlayNetworking.send(player, payload);
        }
    };

    /**
     * Volatile so that a sender replaced from another thread is used by the next send.
     */
    private static volatile Sender sender = NpcHeads.NETWORK;

    private NpcHeads() {}

    /// Replaces the sender; `null` restores [#NETWORK].
    public static void setSender(@Nullable Sender sender) {
        // Passing null resets to the network sender instead of storing null.
        NpcHeads.sender = sender == null ? NETWORK : sender;
    }

    /// One head entry per registered character definition.
    public static List<NpcHeadsPayload.Head> heads(MinecraftServer server) {
        // Entries follow the registry's order; an empty registry yields an empty list, which is
        // still sent.
        List<NpcHeadsPayload.Head> heads = new ArrayList<>();
        server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .listElements()
                .forEach(holder -> {
                    NpcDefinition.Appearance look = holder.value().appearance();
                    heads.add(new NpcHeadsPayload.Head(
                            holder.key().identifier(),
                            look.model(),
                            look.texture(),
                            look.resolvedFace()
                    ));
                });
        return heads;
    }

    /// Sends all heads to the player, if it can receive them.
    public static void send(ServerPlayer player) {
        // Players whose client cannot receive the payload are skipped without error.
        if (!sender.canSend(player)) return;
        // The head list is built again for every player, including each player in sendAll.
        sender.send(player, new NpcHeadsPayload(heads(player.level().getServer())));
    }

    /// Sends all heads to every player on the server.
    public static void sendAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player);
        }
    }
}
