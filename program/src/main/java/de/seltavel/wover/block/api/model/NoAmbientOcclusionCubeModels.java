package de.seltavel.wover.block.api.model;

import net.minecraft.resources.Identifier;

/**
 * Descriptor builders for cube models without ambient occlusion that use a
 * custom parent model.
 */
public class NoAmbientOcclusionCubeModels {
    /**
     * Only the parent is stored in the descriptor; the client factory is built from it later.
     */
    public static BlockModel withParent(Identifier parent) {
        return BlockModel.of(BlockModelShapes.NO_AMBIENT_OCCLUSION_CUBE.from(parent));
    }

    /**
     * Lets the client side pass the parent without exposing the record outside the package.
     */
    record WithParentParams(Identifier parent) {
    }
}
