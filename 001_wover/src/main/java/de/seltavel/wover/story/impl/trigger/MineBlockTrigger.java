/*
 * Record that pairs a set of block registry entries with a probability. It is read and written by
 * one MapCodec, which codec() hands back to callers holding only the StoryTrigger type.
 */
package de.seltavel.wover.story.impl.trigger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.StoryTrigger;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record MineBlockTrigger(HolderSet<Block> blocks, float chance) implements StoryTrigger {
    /**
     * blocks accepts whatever RegistryCodecs.holderSet reads for the block registry: one id, an id
     * list or a #tag. chance may be left out and then defaults to 1.0. A value outside 0.0 to 1.0,
     * such as 1.5, fails decoding.
     */
    public static final MapCodec<MineBlockTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.holderSet(Registries.BLOCK).fieldOf("blocks").forGetter(MineBlockTrigger::blocks),
            Codec.floatRange(0.0f, 1.0f).optionalFieldOf("chance", 1.0f).forGetter(MineBlockTrigger::chance)
    ).apply(i, MineBlockTrigger::new));

    @Override
    public MapCodec<MineBlockTrigger> codec() {
        return CODEC;
    }
}
