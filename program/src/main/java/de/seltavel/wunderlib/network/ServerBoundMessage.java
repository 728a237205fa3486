package de.seltavel.wunderlib.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A message clients send to the server: its payload type, registered with its codec.
 *
 * @param <P> the payload
 */
public record ServerBoundMessage<P extends CustomPacketPayload>(CustomPacketPayload.Type<P> type) {
}
