// Stand-in for Minecraft (not served from Maven Central): one firework burst: shape, colours, fade colours, trail and twinkle.
package net.minecraft.world.item.component;

import io.netty.buffer.ByteBuf;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record FireworkExplosion(Shape shape, IntList colors, IntList fadeColors, boolean hasTrail, boolean hasTwinkle) {
    private static final StreamCodec<ByteBuf, IntList> COLORS = ByteBufCodecs.INT.apply(ByteBufCodecs.list()).map(IntArrayList::new, l -> l);
    /**
     * An id outside the five shapes throws ArrayIndexOutOfBoundsException here, while the game
     * reads it as SMALL_BALL.
     */
    public static final StreamCodec<ByteBuf, FireworkExplosion> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(i -> Shape.values()[i], Shape::ordinal), FireworkExplosion::shape,
            COLORS, FireworkExplosion::colors,
            COLORS, FireworkExplosion::fadeColors,
            ByteBufCodecs.BOOL, FireworkExplosion::hasTrail,
            ByteBufCodecs.BOOL, FireworkExplosion::hasTwinkle,
            FireworkExplosion::new);

    public enum Shape {
        SMALL_BALL, LARGE_BALL, STAR, CREEPER, BURST
    }
}
