/*
 * Tells the client to play one firework explosion at an exact world position. STREAM_CODEC writes
 * x, y and z as full doubles, then the explosion through FireworkExplosion's own stream codec, and
 * reads them back in that order into a new record.
 */
package de.seltavel.wover.story.impl.net;

import de.seltavel.wover.entrypoint.LibWoverStory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.component.FireworkExplosion;

import org.jetbrains.annotations.ApiStatus;

/// S2C: a firework explosion at the given position.
@ApiStatus.Internal
public record RevivalFireworkPayload(double x, double y, double z, FireworkExplosion explosion)
        implements CustomPacketPayload {

    public static final Type<RevivalFireworkPayload> TYPE = new Type<>(LibWoverStory.C.id(
            "story_revival_firework"));

    /**
     * Doubles rather than block coordinates keep the burst at a sub-block position, at eight bytes
     * per coordinate.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RevivalFireworkPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.DOUBLE, RevivalFireworkPayload::x,
                    ByteBufCodecs.DOUBLE, RevivalFireworkPayload::y,
                    ByteBufCodecs.DOUBLE, RevivalFireworkPayload::z,
                    FireworkExplosion.STREAM_CODEC, RevivalFireworkPayload::explosion,
                    RevivalFireworkPayload::new);

    @Override
    public Type<RevivalFireworkPayload> type() {
        return TYPE;
    }
}
