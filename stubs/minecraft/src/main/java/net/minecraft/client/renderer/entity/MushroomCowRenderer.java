// Stand-in for Minecraft (not served from Maven Central): draws mooshrooms; the way their mushrooms are shown is kept here.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.block.BlockDisplayContext;

public final class MushroomCowRenderer {
    public static final BlockDisplayContext BLOCK_DISPLAY_CONTEXT = new BlockDisplayContext("mushroom_cow");

    private MushroomCowRenderer() {
    }
}
