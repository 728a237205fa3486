/*
 * Pairs a string key with an optional chat label and provides two codecs for it: one for data
 * files, where the label may be left out, and one for network packets that writes the key as UTF-8
 * and then the optional label.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A target named by its key, with an optional label.
 */
public record EntangledTarget(
        String key,
        Optional<Component> label
) {
        public static final Codec<EntangledTarget> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("key").forGetter(EntangledTarget::key),
                ComponentSerialization.CODEC.optionalFieldOf("label").forGetter(EntangledTarget::label)
        ).apply(i, EntangledTarget::new));

        /**
         * Wire order is key then label, and both sides must read the fields in that same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EntangledTarget> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, EntangledTarget::key,
                ComponentSerialization.OPTIONAL_STREAM_CODEC, EntangledTarget::label,
                EntangledTarget::new
        );
}
