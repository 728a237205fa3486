package de.seltavel.wunderlib.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A message the server sends to clients: its payload type, registered with its codec.
 *
 * @param <P> the payload
 */
public record ClientBoundMessage<P extends CustomPacketPayload>(CustomPacketPayload.Type<P> type) {
}
