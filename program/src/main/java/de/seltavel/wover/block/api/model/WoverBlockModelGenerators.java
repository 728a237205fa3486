package de.seltavel.wover.block.api.model;

import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;

/**
 * Where a {@link BlockModelFactory} writes a block's models during client data generation: its state file, and model
 * files through {@link #modelOutput()}.
 */
public interface WoverBlockModelGenerators {
    /** Takes a block's state file. */
    void acceptBlockState(net.minecraft.client.data.models.blockstates.MultiVariantGenerator blockState);

    /** Takes a model id and its model file. */
    BiConsumer<Identifier, com.google.gson.JsonElement> modelOutput();
}
