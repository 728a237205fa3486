package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.impl.net.RelationshipPayload;

import java.util.Optional;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Tells a player that an NPC's opinion of them just moved, with a small note
 * on the client.
 */
@ApiStatus.Internal
public final class RelationshipPopups {
    /** Sends a payload to a player, abstracted over the loader. */
    public interface Sender {
        boolean canSend(ServerPlayer player);

        void send(ServerPlayer player, RelationshipPayload payload);
    }

    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(ServerPlayer player) {
            return ServerPlayNetworking.canSend(player, RelationshipPayload.TYPE);
        }

        @Override
        public void send(ServerPlayer player, RelationshipPayload payload) {
            ServerPlayNetworking.send(player, payload);
        }
    };

    /**
     * Volatile so a sender swapped by setSender is seen by the thread that sends the next popup.
     */
    private static volatile Sender sender = NETWORK;

    private RelationshipPopups() {
    }

    public static void setSender(@Nullable Sender target) {
        sender = target != null ? target : NETWORK;
    }

    /**
     * The change a player should be told about, or 0 for none.
     *
     * <p>Without a previous value the change counts from 0, but only when
     * {@code popupOnMeeting} is enabled; otherwise the first meeting reports
     * nothing.</p>
     */
    public static int delta(@Nullable Integer before, int after) {
        // A null before means a first meeting. Example: before null, after 15 gives 15 with
        // popupOnMeeting and 0 without; before 10, after 7 gives -3.
        if (before == null && !StoryConfig.settings().popupOnMeeting()) return 0;
        return after - (before == null ? 0 : before);
    }

    /**
     * Pushes the change if there is one and the player can receive it.
     *
     * @return {@code true} when a payload went out
     */
    public static boolean changed(MinecraftServer server, Identifier npc, ServerPlayer player,
                                  @Nullable Integer before, int after) {
        // Same as the overload below with no reason line.
        return changed(server, npc, player, before, after, null);
    }

    /**
     * @param reason a line reported by the event that moved the bond, may be {@code null}
     */
    public static boolean changed(MinecraftServer server, Identifier npc, ServerPlayer player,
                                  @Nullable Integer before, int after, @Nullable Component reason) {
        int delta = delta(before, after);
        // No movement sends nothing, and this is checked before the client or the registry is
        // consulted.
        if (delta == 0) return false;
        // A client that cannot receive the payload type gets nothing, and the call reports false.
        if (!sender.canSend(player)) return false;

        Optional<NpcDefinition> definition = server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(ResourceKey.create(NpcRegistry.NPC_REGISTRY, npc));
        // An NPC missing from the registry sends nothing, because its appearance is needed for the
        // note.
        if (definition.isEmpty()) return false;

        NpcDefinition.Appearance appearance = definition.get().appearance();
        // Both the delta and the new absolute value go out; a null reason becomes an empty
        // Optional.
        sender.send(player, new RelationshipPayload(
                npc,
                delta,
                after,
                appearance.model(),
                appearance.texture(),
                appearance.resolvedFace(),
                Optional.ofNullable(reason)
        ));
        return true;
    }
}
