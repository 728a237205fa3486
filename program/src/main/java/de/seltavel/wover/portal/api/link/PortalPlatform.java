/*
 * Describes the platform placed under a created portal: a block state and a radius. It is decoded
 * with defaults, so data may omit either field.
 */
package de.seltavel.wover.portal.api.link;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The platform for a created portal.
 *
 * @param block  the block state, e.g. {@code minecraft:obsidian}
 * @param radius platform radius
 */
public record PortalPlatform(BlockState block, int radius) {

    public static final PortalPlatform DEFAULT = new PortalPlatform(Blocks.OBSIDIAN.defaultBlockState(), 2);
    /**
     * A missing "block" falls back to obsidian and a missing "radius" falls back to 2. A negative
     * radius fails to decode, because NON_NEGATIVE_INT rejects it.
     */
    public static final Codec<PortalPlatform> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockState.CODEC.optionalFieldOf("block", DEFAULT.block())
                    .forGetter(PortalPlatform::block),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("radius", DEFAULT.radius())
                    .forGetter(PortalPlatform::radius)
    ).apply(i, PortalPlatform::new));
}
