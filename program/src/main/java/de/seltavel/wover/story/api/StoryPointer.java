package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * The compass's recorded target: an optional {@code npc} it points to and an optional
 * {@code label} caption. A guide also carries {@code when} it points, and {@code at}, the place it
 * points to when that is no npc. A {@code quiet} pointer sends no wind toward its target.
 */
public record StoryPointer(Optional<Identifier> npc, Optional<Component> label, Optional<PointerWhen> when,
                           Optional<GlobalPos> at, boolean quiet) {
    public StoryPointer(Optional<Identifier> npc, Optional<Component> label, Optional<PointerWhen> when, Optional<GlobalPos> at) {
        this(npc, label, when, at, false);
    }

    /** A pointer that always points. */
    public StoryPointer(Optional<Identifier> npc, Optional<Component> label) {
        this(npc, label, Optional.empty(), Optional.empty());
    }

    /**
     * Shared empty pointer; isEmpty() is true for it.
     */
    public static final StoryPointer EMPTY = new StoryPointer(Optional.empty(), Optional.empty());

    public static final Codec<StoryPointer> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.optionalFieldOf("npc").forGetter(StoryPointer::npc),
            ComponentSerialization.CODEC.optionalFieldOf("label").forGetter(StoryPointer::label),
            PointerWhen.CODEC.optionalFieldOf("when").forGetter(StoryPointer::when),
            GlobalPos.CODEC.optionalFieldOf("at").forGetter(StoryPointer::at),
            Codec.BOOL.optionalFieldOf("quiet", false).forGetter(StoryPointer::quiet)
    ).apply(i, StoryPointer::new));

    /**
     * Both fields travel as optionals, so a pointer with no npc or no label encodes and decodes
     * without error.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StoryPointer> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC.apply(ByteBufCodecs::optional), StoryPointer::npc,
            ComponentSerialization.OPTIONAL_STREAM_CODEC, StoryPointer::label,
            ByteBufCodecs.optional(PointerWhen.STREAM_CODEC), StoryPointer::when,
            ByteBufCodecs.optional(ByteBufCodecs.fromCodec(GlobalPos.CODEC)), StoryPointer::at,
            ByteBufCodecs.BOOL, StoryPointer::quiet,
            StoryPointer::new);

    /**
     * True only when every field is absent; a pointer that carries just a label is not empty.
     */
    public boolean isEmpty() {
        return npc.isEmpty() && label.isEmpty() && when.isEmpty() && at.isEmpty();
    }
}
