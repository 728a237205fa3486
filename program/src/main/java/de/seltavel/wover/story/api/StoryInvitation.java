package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The contents of a Story invitation — the dimension and bed position, as data with a
 * {@link #CODEC} and a {@link #STREAM_CODEC}.
 */
public record StoryInvitation(
        ResourceKey<Level> dimension,
        BlockPos bed
) {
    public static final Codec<StoryInvitation> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(StoryInvitation::dimension),
            BlockPos.CODEC.fieldOf("bed").forGetter(StoryInvitation::bed)
    ).apply(inst, StoryInvitation::new));

    /**
     * The network form is derived from CODEC, so the packet layout always follows the same two
     * fields; cast narrows the buffer type to RegistryFriendlyByteBuf.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StoryInvitation> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC).cast();
}
