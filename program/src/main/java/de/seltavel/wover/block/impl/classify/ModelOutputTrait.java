/*
 * Holds an optional BlockModel, and its codec serializes the trait as that model alone. Decoding
 * always wraps the parsed model, while encoding fails when no model is present. Equality and the
 * hash depend only on the model.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.block.api.model.BlockModel;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Declares the {@link BlockModel} a block's models are generated from. Outside data generation a model may be
 * absent; such a trait generates nothing.
 */
public final class ModelOutputTrait extends BlockTrait {
    /**
     * flatXmap lets encoding fail. A trait built with null, as the datagen-only supplier below
     * does, yields an error instead of a null model.
     */
    private static final MapCodec<ModelOutputTrait> CODEC = BlockModel.CODEC.flatXmap(
            model -> DataResult.success(new ModelOutputTrait(model)),
            trait -> trait.model != null
                    ? DataResult.success(trait.model)
                    : DataResult.error(() -> "This model output names no model")
    );

    public static final TraitType<ModelOutputTrait> TYPE = Traits.datagenOnly(
            LibWoverSets.C, "model", CODEC, () -> new ModelOutputTrait(null)
    );

    private final @Nullable BlockModel model;

    public ModelOutputTrait(@Nullable BlockModel model) {
        this.model = model;
    }

    public Optional<BlockModel> model() {
        return Optional.ofNullable(model);
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        // Two traits that both lack a model count as equal.
        return o instanceof ModelOutputTrait other && Objects.equals(model, other.model);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(model);
    }
}
