package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.RelationshipBar;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.net.RelationshipBarPayload;

import java.util.Optional;
import java.util.OptionalInt;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Server-side support of the relationship bars: answering the client's request
 * for an NPC.
 *
 * <p>The value is only reported when the client asks for it. A hidden bar or
 * a character the player has not met yet answers with an empty value.</p>
 */
@ApiStatus.Internal
public final class RelationshipBars {
    /** Sends a payload to a player, abstracted over the loader. */
    public interface Sender {
        void send(ServerPlayer player, RelationshipBarPayload payload);
    }

    public static final Sender NETWORK = ServerPlayNetworking::send;

    /**
     * Volatile, so a sender replaced through setSender on one thread is used by the next request
     * answered on another.
     */
    private static volatile Sender sender = NETWORK;

    private RelationshipBars() {
    }

    /** Routes the answers through {@code target}; {@code null} restores the network. */
    public static void setSender(@Nullable Sender target) {
        sender = target != null ? target : NETWORK;
    }

    /**
     * The bond value an NPC would report to a player, or empty when there is
     * nothing to show.
     */
    public static Optional<Integer> value(MinecraftServer server, Identifier npc, ServerPlayer player) {
        ResourceKey<NpcDefinition> key = ResourceKey.create(NpcRegistry.NPC_REGISTRY, npc);

        // Unknown NPCs and hidden bars report nothing.
        Optional<NpcDefinition> definition = server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(key);
        // An NPC missing from the registry and a HIDDEN bar both answer empty, just like an unmet
        // character, so the client cannot tell these cases apart.
        if (definition.isEmpty() || definition.get().relationshipBar() == RelationshipBar.HIDDEN) {
            return Optional.empty();
        }

        // Meeting is checked before the bond is read, so an unmet player never learns a stored
        // value.
        NpcState state = StoryState.get(server).npc(key);
        // The value is only revealed once the player has met the character.
        if (!state.hasMet(player.getUUID())) return Optional.empty();

        OptionalInt value = state.relationship(player.getUUID());
        // A met player with no recorded bond still answers empty.
        return value.isPresent() ? Optional.of(value.getAsInt()) : Optional.empty();
    }

    /**
     * Handles a client's request.
     *
     * @param player the asking player
     * @param npc    the NPC asked about
     */
    public static void request(ServerPlayer player, Identifier npc) {
        // Every request gets an answer, an empty one included, so the client always hears back for
        // the NPC it asked about.
        sender.send(player, new RelationshipBarPayload(
                npc,
                value(player.level().getServer(), npc, player)
        ));
    }
}
