package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * A home for an NPC: the NPC, an optional quest, and the {@link HomeRules} the home has to meet.
 */
public record HomeFor(Identifier npc, Optional<Identifier> quest, HomeRules rules) {
    /**
     * Missing rules fall back to HomeRules.NONE. The npc field is required.
     */
    public static final Codec<HomeFor> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("npc").forGetter(HomeFor::npc),
            Identifier.CODEC.optionalFieldOf("quest").forGetter(HomeFor::quest),
            HomeRules.CODEC.optionalFieldOf("rules", HomeRules.NONE).forGetter(HomeFor::rules)
    ).apply(i, HomeFor::new));

    /**
     * The network form goes through the same Codec, so its fields and defaults match the data
     * form.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HomeFor> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC).cast();
}
