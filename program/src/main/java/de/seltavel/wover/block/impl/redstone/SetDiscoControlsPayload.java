/*
 * Carries a block position, a chase value and a wave from client to server, encoded as position,
 * VarInt and wave ordinal.
 */
package de.seltavel.wover.block.impl.redstone;

import de.seltavel.wover.block.api.redstone.DiscoControllerBlock;
import de.seltavel.wover.entrypoint.LibWoverSets;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.ApiStatus;

/** Client -> server: set the controller's chase step and wave, or a lamp's offset. */
@ApiStatus.Internal
public record SetDiscoControlsPayload(
        BlockPos pos,
        int chase,
        DiscoControllerBlock.Wave wave
) implements CustomPacketPayload {
    /**
     * The identifier that pairs this payload with its registered codec and receiver.
     */
    public static final Type<SetDiscoControlsPayload> TYPE = new Type<>(LibWoverSets.C.id("set_disco_controls"));

    /**
     * The wave decoder wraps any received id with floorMod, so no id can index outside the enum:
     * with n values, id n+1 gives index 1 and id -1 gives n-1.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetDiscoControlsPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SetDiscoControlsPayload::pos,
            ByteBufCodecs.VAR_INT, SetDiscoControlsPayload::chase,
            ByteBufCodecs.idMapper(i -> DiscoControllerBlock.Wave.values()[Math.floorMod(
                    i,
                    DiscoControllerBlock.Wave.values().length
            )], Enum::ordinal), SetDiscoControlsPayload::wave,
            SetDiscoControlsPayload::new
    );

    /**
     * Lets the networking layer route the payload to the receiver registered for TYPE.
     */
    @Override
    public Type<SetDiscoControlsPayload> type() {
        return TYPE;
    }
}
