package de.seltavel.wover.block.api.model;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

/**
 * The model one value of a block state property shows: a model id, turned by {@code x} and {@code y} degrees.
 * Written as the model id alone when it is not turned.
 */
public record StateModel(Identifier model, int x, int y) {
    private static final Codec<StateModel> FULL = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("model").forGetter(StateModel::model),
            Codec.INT.optionalFieldOf("x", 0).forGetter(StateModel::x),
            Codec.INT.optionalFieldOf("y", 0).forGetter(StateModel::y)
    ).apply(i, StateModel::new));

    /** Declared without its type argument, so that a list of models reads as a plain {@code List}. */
    @SuppressWarnings("rawtypes")
    public static final Codec CODEC = Codec.withAlternative(FULL, Identifier.CODEC, id -> new StateModel(id, 0, 0));

    public StateModel(Identifier model) {
        this(model, 0, 0);
    }
}
