package de.seltavel.wover.block.api.model;

import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Where a {@link BlockModelFactory} writes a block's models during client data generation: model files through
 * {@link #modelOutput()}, and the item model of the block.
 */
public interface WoverBlockModelGenerators {
    /** Takes a block's state file. */
    void acceptBlockState(net.minecraft.client.data.models.blockstates.MultiVariantGenerator blockState);

    /** Takes a model id and its model file. */
    BiConsumer<Identifier, com.google.gson.JsonElement> modelOutput();

    /** The block's item shows the block's model. */
    void delegateItemModel(Block block);

    /** The block's item shows the model {@code model}. */
    void delegateItemModel(Block block, Identifier model);

    /** The block's item is flat, showing the texture {@code texture}. */
    void createFlatItem(Block block, Identifier texture);
}
