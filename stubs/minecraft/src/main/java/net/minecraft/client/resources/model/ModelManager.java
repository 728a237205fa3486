// Stand-in for Minecraft (not served from Maven Central): the client's baked models.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockModelSet;

public class ModelManager {
    private final BlockModelSet blockModelSet = new BlockModelSet();

    public BlockModelSet getBlockModelSet() {
        return blockModelSet;
    }
}
