/*
 * Pairs a dimension key with a bed position, and gives one codec for saved data and a network
 * codec built from that same codec.
 */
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
 * Where to lead a player for the story to resume: a bed in a dimension.
 */
public record StoryInvitation(ResourceKey<Level> dimension, BlockPos bed) {
    /**
     * Both fields are required, so decoding fails when either "dimension" or "bed" is absent.
     */
    public static final Codec<StoryInvitation> CODEC = RecordCodecBuilder.create(i -> i.group(
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(StoryInvitation::dimension),
            BlockPos.CODEC.fieldOf("bed").forGetter(StoryInvitation::bed)
    ).apply(i, StoryInvitation::new));

    /**
     * Reuses CODEC so the network form always matches the saved form.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StoryInvitation> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC).cast();
}
