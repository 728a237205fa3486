package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.impl.net.ItemToastPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.NetworkRegistry;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * The server-side seam for the item-got/took toast. {@link #NETWORK}, the default,
 * sends {@link ItemToastPayload} to clients that can receive the channel; {@link #setSender}
 * replaces it. {@link #got}/{@link #took}/{@link #show} report whether anything was sent
 * so the caller can fall back to another message.
 */
@ApiStatus.Internal
public final class ItemToasts {
    public interface Sender {
        boolean canSend(ServerPlayer player);

        void send(ServerPlayer player, ItemToastPayload payload);
    }

    /** The real sender: gated on the player's ability to receive the item-toast channel. */
    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(ServerPlayer player) {
            return NetworkRegistry.canSend(player, StoryMessages.ITEM_TOAST);
        }

        @Override
        public void send(ServerPlayer player, ItemToastPayload payload) {
            NetworkRegistry.sendToClient(player, StoryMessages.ITEM_TOAST, payload);
        }
    };

    /**
     * Volatile, so a sender swapped in by setSender is seen by every thread that sends a toast,
     * without locking.
     */
    private static volatile Sender sender = NETWORK;

    private ItemToasts() {
    }

    /** {@code null} restores {@link #NETWORK}. */
    public static void setSender(@Nullable Sender sender) {
        ItemToasts.sender = sender == null ? NETWORK : sender;
    }

    /**
     * @param npc the NPC the item came from / went to, or empty if there is none.
     * @return {@code true} if the toast was sent ({@code false} = empty stack
     * or no capable client) — the caller's cue to fall back to a chat line.
     */
    public static boolean got(MinecraftServer server, ServerPlayer player, ItemStack stack, Optional<ResourceKey<NpcDefinition>> npc) {
        // Differs from took only in the took flag of the payload: false here, true there.
        return send(server, player, stack, false, npc);
    }

    public static boolean took(MinecraftServer server, ServerPlayer player, ItemStack stack, Optional<ResourceKey<NpcDefinition>> npc) {
        return send(server, player, stack, true, npc);
    }

    /** An item toast with an extra line of text. */
    public static boolean show(MinecraftServer server, ServerPlayer player, ItemStack stack, Component text, Optional<ResourceKey<NpcDefinition>> npc) {
        // Sent as a "got" toast, with the text added. Returns false under the same conditions as
        // got.
        return send(server, player, stack, false, npc, Optional.of(text));
    }

    /**
     * A toast that only says something, shown with {@code icon}. It may point at an NPC.
     * Falls back to the action bar when the player's client can't receive it.
     */
    public static void notice(ServerPlayer player, ItemStack icon, Component text, Optional<ResourceKey<NpcDefinition>> npc) {
        notice(player, icon, text, npc, Optional.empty());
    }

    public static void notice(ServerPlayer player, ItemStack icon, Component text,
                              Optional<ResourceKey<NpcDefinition>> npc, Optional<UUID> other) {
        // A client that can't receive the channel gets only the text on the action bar; the icon
        // and the NPC are dropped. Unlike the item toasts, an empty icon is not rejected.
        if (!sender.canSend(player)) {
            player.sendOverlayMessage(text);
            return;
        }
        // The server comes from the player's level. An unregistered NPC key just leaves the toast
        // without a who.
        Optional<ItemToastPayload.Who> who = npc.flatMap(key -> who(player.level().getServer(), key));
        // The icon is copied, so later changes to the caller's stack don't reach the payload.
        sender.send(player, new ItemToastPayload(icon.copy(), false, who, Optional.of(text), other));
    }

    public static void notice(ServerPlayer player, ItemStack icon, Component text) {
        notice(player, icon, text, Optional.empty());
    }

    private static boolean send(
            MinecraftServer server, ServerPlayer player, ItemStack stack, boolean took,
            Optional<ResourceKey<NpcDefinition>> npc
    ) {
        return send(server, player, stack, took, npc, Optional.empty());
    }

    private static boolean send(
            MinecraftServer server, ServerPlayer player, ItemStack stack, boolean took,
            Optional<ResourceKey<NpcDefinition>> npc, Optional<Component> text
    ) {
        // An empty stack or an incapable client sends nothing. The false return tells the caller
        // to fall back to a chat line.
        if (stack.isEmpty() || !sender.canSend(player)) return false;
        // An NPC key missing from the registry still sends the toast, with no who, and returns
        // true.
        Optional<ItemToastPayload.Who> who = npc.flatMap(key -> who(server, key));
        sender.send(player, new ItemToastPayload(stack.copy(), took, who, text));
        return true;
    }

    /** The NPC's appearance for the payload, if the NPC is registered. */
    private static Optional<ItemToastPayload.Who> who(MinecraftServer server, ResourceKey<NpcDefinition> key) {
        // The id is taken from the key, not from the definition.
        Identifier id = key.identifier();
        // lookupOrThrow throws if the NPC registry is absent from the server's registries. An
        // unknown key gives an empty result.
        return server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY).getOptional(key)
                .map(definition -> {
                    NpcDefinition.Appearance appearance = definition.appearance();
                    return new ItemToastPayload.Who(id, appearance.model(), appearance.texture(), appearance.resolvedFace());
                });
    }
}
