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

/**
 * Fires when a block from the set is mined.
 *
 * @param blocks the blocks to react to, individually or tag wide
 * @param chance how likely the trigger actually fires, from 0 to 1
 */
@ApiStatus.Internal
public record MineBlockTrigger(
        HolderSet<Block> blocks,
        float chance
) implements StoryTrigger {
    /**
     * Chance is limited to 0 to 1 only while decoding, and defaults to 1 when omitted. Blocks
     * accept a single id, a list or a tag.
     */
    public static final MapCodec<MineBlockTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.holderSet(Registries.BLOCK)
                          .fieldOf("blocks").forGetter(MineBlockTrigger::blocks),
            Codec.floatRange(0, 1)
                 .optionalFieldOf("chance", 1f).forGetter(MineBlockTrigger::chance)
    ).apply(i, MineBlockTrigger::new));

    @Override
    public MapCodec<MineBlockTrigger> codec() {
        return CODEC;
    }
}
