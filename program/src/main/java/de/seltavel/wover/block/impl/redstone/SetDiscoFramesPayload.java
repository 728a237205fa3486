/*
 * Carries a block position and a list of frame numbers from client to server.
 */
package de.seltavel.wover.block.impl.redstone;

import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.ApiStatus;

/**
 * Client -> server: set a new list of frames on a controller or lamp (at most 64 entries).
 */
@ApiStatus.Internal
public record SetDiscoFramesPayload(
        BlockPos pos,
        List<Integer> frames
) implements CustomPacketPayload {
    /**
     * Identifier used to register this payload's codec and receiver.
     */
    public static final Type<SetDiscoFramesPayload> TYPE = new Type<>(LibWoverSets.C.id("set_disco_frames"));

    /**
     * ByteBufCodecs.list(64) rejects lists longer than 64 while decoding; individual values are
     * not range-checked here, only later by the block or lamp code.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetDiscoFramesPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            SetDiscoFramesPayload::pos,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)),
            SetDiscoFramesPayload::frames,
            SetDiscoFramesPayload::new
    );

    /**
     * Returns TYPE so the payload reaches its registered receiver.
     */
    @Override
    public Type<SetDiscoFramesPayload> type() {
        return TYPE;
    }
}
