// Stand-in for Minecraft (not served from Maven Central): the client's baked models.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockModelSet;

public class ModelManager {
    private final BlockModelSet blockModelSet = new BlockModelSet();
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

    public BlockModelSet getBlockModelSet() {
        return blockModelSet;
    }

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    /** The models of the block states, by which a state's particle texture is found. */
    public static class BlockStateModelSet {
        /** The block's own texture, textures/block/<block path> in the block's namespace, in the blocks atlas. */
        public net.minecraft.client.resources.model.sprite.SpriteId getParticleMaterial(net.minecraft.world.level.block.state.BlockState state) {
            net.minecraft.resources.Identifier block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock());
            return new net.minecraft.client.resources.model.sprite.SpriteId(BLOCKS_ATLAS, block.withPrefix("block/"));
        }
    }

    public static final net.minecraft.resources.Identifier BLOCKS_ATLAS = net.minecraft.resources.Identifier.withDefaultNamespace("textures/atlas/blocks.png");
}
