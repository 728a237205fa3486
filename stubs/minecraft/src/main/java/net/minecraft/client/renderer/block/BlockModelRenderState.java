// Stand-in for Minecraft (not served from Maven Central): a block model prepared for one frame (the block state it shows);
// submitting hands that state to the frame's collector, which draws nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelRenderState {
    public int blockLightCoords;
    private BlockState state;
    private long seed;

    public boolean isEmpty() {
        return state == null;
    }

    public void clear() {
        state = null;
        blockLightCoords = 0;
    }

    /** Shows the block state, with the seed that picks among its random variants. */
    public void set(BlockState state, long seed) {
        this.state = state;
        this.seed = seed;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
        if (state != null) collector.submitBlock(poseStack, state, lightCoords, overlayCoords, outlineColor);
    }

    public void submitOnlyOutline(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
    }
}
