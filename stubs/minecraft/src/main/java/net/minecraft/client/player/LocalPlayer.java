// Stand-in for Minecraft (not served from Maven Central): the client's own player. It follows its copy on the integrated server
// each client tick (place, view, sneaking, held items), as the network would tell it; what it is sent is kept as chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getScoreboardName(), serverPlayer.getUUID());
        this.serverPlayer = serverPlayer;
        syncFromServer();
    }

    /** Takes over the server copy's place, view, sneaking and held items. */
    public void syncFromServer() {
        setPos(serverPlayer.position());
        setYRot(serverPlayer.getYRot());
        setXRot(serverPlayer.getXRot());
        setShiftKeyDown(serverPlayer.isShiftKeyDown());
        for (InteractionHand hand : InteractionHand.values()) setItemInHand(hand, serverPlayer.getItemInHand(hand));
    }
}
