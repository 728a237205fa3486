package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.impl.net.NpcHeadsPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.NetworkRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Sends clients what they need to draw the head of every registered NPC.
 *
 * <p>The payload goes out on {@link StoryMessages#NPC_HEADS}, only to players whose
 * client can receive that channel.
 */
@ApiStatus.Internal
public final class NpcHeads {
    public interface Sender {
        /** Whether {@code player} would be sent this channel at all. */
        boolean canSend(ServerPlayer player);

        void send(ServerPlayer player, NpcHeadsPayload payload);
    }

    /** The real sender, gated on the client's capability. */
    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(ServerPlayer player) {
            return NetworkRegistry.canSend(player, StoryMessages.NPC_HEADS);
        }

        @Override
        public void send(ServerPlayer player, NpcHeadsPayload payload) {
            NetworkRegistry.sendToClient(player, StoryMessages.NPC_HEADS, payload);
        }
    };

    /**
     * Volatile, so a sender replaced via setSender is visible to all sending threads.
     */
    private static volatile Sender sender = NETWORK;

    private NpcHeads() {
    }

    /** {@code null} restores {@link #NETWORK}. */
    public static void setSender(@Nullable Sender sender) {
        NpcHeads.sender = sender == null ? NETWORK : sender;
    }

    /**
     * One head per registered NPC, built from its appearance.
     */
    public static List<NpcHeadsPayload.Head> heads(MinecraftServer server) {
        // A fresh list on every call, with one head per entry in the registry's listing order. An
        // empty registry gives an empty list.
        List<NpcHeadsPayload.Head> heads = new ArrayList<>();
        // Throws if the NPC registry is missing from the server's registries.
        server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY).listElements().forEach(holder -> {
            NpcDefinition.Appearance look = holder.value().appearance();
            heads.add(new NpcHeadsPayload.Head(holder.key().identifier(), look.model(), look.texture(), look.resolvedFace()));
        });
        return heads;
    }

    /**
     * Send {@code player} the heads of every registered NPC, if his client can receive them.
     */
    public static void send(ServerPlayer player) {
        // Checked before the heads are built, so a player who can't receive them costs no registry
        // walk.
        if (!sender.canSend(player)) return;

        sender.send(player, new NpcHeadsPayload(heads(player.level().getServer())));
    }

    /** Send the heads to every connected player. */
    public static void sendAll(MinecraftServer server) {
        // send rebuilds the head list for each player, so one call walks the registry once per
        // connected player.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player);
        }
    }
}
