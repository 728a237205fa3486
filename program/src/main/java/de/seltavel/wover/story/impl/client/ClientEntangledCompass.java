package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.impl.net.EntangledCompassPayload;
import de.seltavel.wover.story.impl.net.EntangledCompassSelectPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.ClientNetworkRegistry;
import de.seltavel.wunderlib.network.NetworkRegistry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.ApiStatus;

/**
 * Client side of the entangled compass: opens the target picker and sends
 * the chosen target back to the server.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientEntangledCompass {
    private ClientEntangledCompass() {
    }

    /**
     * Without a player no picker opens.
     */
    public static void receive(EntangledCompassPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        // Only open when no screen is shown, or replace an open picker.
        if (minecraft.gui.screen() == null || minecraft.gui.screen() instanceof EntangledCompassScreen) {
            minecraft.gui.setScreen(new EntangledCompassScreen(payload));
        }
    }

    /**
     * Sends the compass and offhand values from the payload that opened the picker back to the
     * server, with the chosen key. If the channel is unavailable, nothing is sent.
     */
    static void select(EntangledCompassPayload payload, String key) {
        if (!ClientNetworkRegistry.canSend(StoryMessages.ENTANGLED_COMPASS_SELECT)) {
            return;
        }
        NetworkRegistry.sendToServer(
                StoryMessages.ENTANGLED_COMPASS_SELECT,
                new EntangledCompassSelectPayload(payload.compass(), payload.offhand(), key)
        );
    }
}
