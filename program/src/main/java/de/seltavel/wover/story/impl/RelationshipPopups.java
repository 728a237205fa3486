/*
 * Decides whether a change in a player's relationship value with an NPC becomes a popup, and sends
 * it. delta turns the old and new values into a change. changed then drops zero changes, players
 * the sender cannot reach and NPCs missing from the registry. Otherwise it sends the amount, the
 * new value, the NPC's appearance and an optional reason. The sender can be swapped through
 * setSender and defaults to network delivery on the RELATIONSHIP channel.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.impl.net.RelationshipPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.NetworkRegistry;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses when a relationship-change popup is sent to a player.
 */
@ApiStatus.Internal
public final class RelationshipPopups {
    public interface Sender {
        boolean canSend(ServerPlayer player);

        void send(ServerPlayer player, RelationshipPayload payload);
    }

    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(ServerPlayer player) {
            return NetworkRegistry.canSend(player, StoryMessages.RELATIONSHIP);
        }

        @Override
        public void send(ServerPlayer player, RelationshipPayload payload) {
            NetworkRegistry.sendToClient(player, StoryMessages.RELATIONSHIP, payload);
        }
    };

    /**
     * Volatile, so a sender swapped on one thread is seen by the threads that send popups.
     */
    private static volatile Sender sender = NETWORK;

    private RelationshipPopups() {
    }

    /** Chooses the delivery side. {@code null} restores network delivery. */
    public static void setSender(@Nullable Sender sender) {
        RelationshipPopups.sender = sender == null ? NETWORK : sender;
    }

    /**
     * How much the value changed. A first value counts from zero, or as no change unless
     * popups on meeting are enabled.
     */
    public static int delta(@Nullable Integer before, int value) {
        // A first value (before is null) gives no popup when popups on meeting are off; otherwise
        // it counts from zero. For example, before null and value 5 gives a delta of 5, and before
        // 3 and value 5 gives 2.
        if (before == null && !StoryConfig.settings().popupOnMeeting()) {
            return 0;
        }
        return value - (before == null ? 0 : before);
    }

    /** Whether a popup was sent for the change. */
    public static boolean changed(
            MinecraftServer server,
            Identifier npc,
            ServerPlayer player,
            @Nullable Integer before,
            int value
    ) {
        // Same as the six-argument form, with no reason attached.
        return changed(server, npc, player, before, value, null);
    }

    /** Whether a popup was sent for the change, attributed to a reason. */
    public static boolean changed(
            MinecraftServer server,
            Identifier npc,
            ServerPlayer player,
            @Nullable Integer before,
            int value,
            @Nullable Component reason
    ) {
        int delta = delta(before, value);
        // Both checks run before the registry lookup; a negative delta still sends, and only a
        // zero delta is skipped.
        if (delta == 0 || !sender.canSend(player)) {
            return false;
        }
        Optional<NpcDefinition> definition = server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(ResourceKey.create(NpcRegistry.NPC_REGISTRY, npc));
        if (definition.isEmpty()) {
            return false;
        }
        // The NPC's model, texture and resolved face travel in the payload alongside the delta and
        // the new value.
        NpcDefinition.Appearance appearance = definition.get().appearance();
        sender.send(player, new RelationshipPayload(
                npc,
                delta,
                value,
                appearance.model(),
                appearance.texture(),
                appearance.resolvedFace(),
                Optional.ofNullable(reason)
        ));
        return true;
    }
}
