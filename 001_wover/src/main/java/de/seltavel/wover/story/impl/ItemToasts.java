package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.impl.net.ItemToastPayload;

import java.util.Optional;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Sends item-transfer toasts from the server to a player.
 *
 * <p>A toast names the item and says whether it was received or given up, and if
 * a character was involved it carries their identity and appearance.
 *
 * <p>The network write goes through a replaceable {@link Sender}; by default
 * it is {@link #NETWORK}.
 */
@ApiStatus.Internal
public final class ItemToasts {
    private ItemToasts() {
    }

    /** Writes a payload to {@code player}. */
    public interface Sender {
        /**
         * Whether the sender can actually reach this player (i.e. a listener is
         * registered for the payload on their connection).
         */
        boolean canSend(ServerPlayer player);

        /** Deliver an already-built payload. */
        void send(ServerPlayer player, ItemToastPayload payload);
    }

    /** Real network sender: sends the payload to the player. */
    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(ServerPlayer player) {
            // True only when the client registered a receiver for this payload type.
            return ServerPlayNetworking.canSend(player, ItemToastPayload.TYPE);
        }

        @Override
        public void send(ServerPlayer player, ItemToastPayload payload) {
            ServerPlayNetworking.send(player, payload);
        }
    };

    /**
     * Volatile so a sender installed from another thread is seen by the next toast.
     */
    private static volatile Sender sender = NETWORK;

    /** Install a sender; {@code null} restores {@link #NETWORK}. */
    public static void setSender(@Nullable Sender sender) {
        // Null maps back to NETWORK, so the field is never null.
        ItemToasts.sender = sender == null ? NETWORK : sender;
    }

    /**
     * The player acquired {@code stack}. Sends a "received" toast, optionally
     * carrying the character who gave it.
     *
     * @return whether a toast was sent
     */
    public static boolean got(
            MinecraftServer server,
            ServerPlayer player,
            ItemStack stack,
            Optional<ResourceKey<NpcDefinition>> giver
    ) {
        // took = false marks the toast as received.
        return send(server, player, stack, false, giver);
    }

    /**
     * The player gave up {@code stack}. Sends a "returned" toast.
     *
     * @return whether a toast was sent
     */
    public static boolean took(
            MinecraftServer server,
            ServerPlayer player,
            ItemStack stack,
            Optional<ResourceKey<NpcDefinition>> giver
    ) {
        // took = true marks the toast as given up.
        return send(server, player, stack, true, giver);
    }

    private static boolean send(
            MinecraftServer server,
            ServerPlayer player,
            ItemStack stack,
            boolean took,
            Optional<ResourceKey<NpcDefinition>> giver
    ) {
        // Skip empty stacks and players the sender can't reach.
        if (stack.isEmpty() || !sender.canSend(player)) return false;

        // An unknown definition still sends the toast, just without a character.
        Optional<ItemToastPayload.Who> who = giver.flatMap(key -> who(server, key));
        // Copy the stack so later changes to the caller's stack cannot alter the payload.
        sender.send(player, new ItemToastPayload(stack.copy(), took, who));
        return true;
    }

    /** Build the display identity for a character, or empty if its definition is missing. */
    private static Optional<ItemToastPayload.Who> who(
            MinecraftServer server, ResourceKey<NpcDefinition> key
    ) {
        // The identifier comes from the key, not from the definition.
        Identifier id = key.identifier();
        return server
                .registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(key)
                .map(definition -> {
                    NpcDefinition.Appearance appearance = definition.appearance();
                    return new ItemToastPayload.Who(
                            id,
                            appearance.model(),
                            appearance.texture(),
                            appearance.resolvedFace()
                    );
                });
    }
}
