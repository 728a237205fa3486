// Stand-in for Minecraft (not served from Maven Central): the tint sources of each tinted block, by tint index.
package net.minecraft.client.color.block;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new IdentityHashMap<>();

    public void register(List<BlockTintSource> tintSources, Block... blocks) {
        for (Block block : blocks) sources.put(block, List.copyOf(tintSources));
    }
}
