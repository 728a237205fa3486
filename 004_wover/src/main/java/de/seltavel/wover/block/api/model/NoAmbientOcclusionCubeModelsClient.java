/*
 * Builds client factories for cube models that use a caller-chosen parent and the block's own
 * texture. One template with a single TEXTURE slot is made for each parent, and the returned
 * lambda runs once per block.
 */
package de.seltavel.wover.block.api.model;

import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.data.models.BlockModelGenerators;
import net.minecraft.client.data.models.model.ModelTemplate;
import net.minecraft.client.data.models.model.TextureMapping;
import net.minecraft.client.data.models.model.TextureSlot;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
final class NoAmbientOcclusionCubeModelsClient {
    private NoAmbientOcclusionCubeModelsClient() {
    }

    static BlockModelFactory withParentFrom(NoAmbientOcclusionCubeModels.WithParentParams args) {
        return withParent(args.parent());
    }

    static BlockModelFactory withParent(Identifier parent) {
        ModelTemplate template = new ModelTemplate(
                Optional.of(parent),
                Optional.empty(),
                TextureSlot.TEXTURE
        );
        return (loc, block, out) -> {
            TextureMapping mapping = new TextureMapping().put(
                    TextureSlot.TEXTURE,
                    TextureMapping.getBlockTexture(block)
            );
            // create writes the model to modelOutput and returns its id. The blockstate and the
            // item model both reuse that id, so all three outputs point at the same model.
            Identifier modelId = template.create(block, mapping, out.modelOutput());
            out.acceptBlockState(BlockModelGenerators.createSimpleBlock(
                    block,
                    BlockModelGenerators.plainVariant(modelId)
            ));
            out.delegateItemModel(block, modelId);
        };
    }
}
