package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.RelationshipBar;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.net.RelationshipBarPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.NetworkRegistry;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Reads one player's standing with an NPC and sends it to the client.
 */
@ApiStatus.Internal
public final class RelationshipBars {
    private RelationshipBars() {
    }

    /** Where the value is delivered. */
    public interface Sender {
        void send(ServerPlayer player, RelationshipBarPayload payload);
    }

    public static final Sender NETWORK =
            (player, payload) -> NetworkRegistry.sendToClient(player, StoryMessages.RELATIONSHIP_BAR, payload);

    private static volatile Sender sender = NETWORK;

    /**
     * Where the value is delivered. {@code null} restores the default.
     */
    public static void setSender(@Nullable Sender sender) {
        RelationshipBars.sender = sender == null ? NETWORK : sender;
    }

    /**
     * The value the bar shows, or nothing - a bar that is hidden, or for a player who has not
     * met them, is a bar that is not there.
     */
    public static Optional<Integer> value(
            MinecraftServer server, Identifier npc, ServerPlayer player
    ) {
        ResourceKey<NpcDefinition> key = ResourceKey.create(NpcRegistry.NPC_REGISTRY, npc);
        Optional<NpcDefinition> definition = server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY).getOptional(key);
        // An unknown NPC and a hidden bar both give no value.
        if (definition.isEmpty() || definition.get().relationshipBar() == RelationshipBar.HIDDEN) {
            return Optional.empty();
        }
        NpcState state = StoryState.get(server).npc(key);
        // An unmet player gets no value, even when a relationship is stored.
        if (!state.hasMet(player.getUUID())) {
            return Optional.empty();
        }
        OptionalInt value = state.relationship(player.getUUID());
        // OptionalInt is turned into Optional<Integer>. It is empty when no relationship is
        // recorded.
        return value.isPresent() ? Optional.of(value.getAsInt()) : Optional.empty();
    }

    /**
     * Sends the current value, or an empty one, to one player.
     */
    public static void request(ServerPlayer player, Identifier npc) {
        // A packet is always sent, even an empty one, so the client learns the bar has no value.
        sender.send(player, new RelationshipBarPayload(
                npc,
                value(player.level().getServer(), npc, player)
        ));
    }
}
