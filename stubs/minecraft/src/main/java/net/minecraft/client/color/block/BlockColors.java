// Stand-in for Minecraft (not served from Maven Central): the tint sources of each tinted block, by tint index. The client
// creates its block colours once (createDefault; the game's own tinted blocks are not modelled), and the renderer asks them.
package net.minecraft.client.color.block;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new IdentityHashMap<>();

    public static BlockColors createDefault() {
        return new BlockColors();
    }

    public void register(List<BlockTintSource> tintSources, Block... blocks) {
        for (Block block : blocks) sources.put(block, List.copyOf(tintSources));
    }

    /** The colour of a tint layer of the block (at its place in the level, where one is given); -1 where the layer has no tint. */
    public int getColor(BlockState state, @Nullable BlockPos pos, int tintIndex) {
        List<BlockTintSource> tints = sources.getOrDefault(state.getBlock(), List.of());
        if (tintIndex < 0 || tintIndex >= tints.size()) return -1;
        return pos == null ? tints.get(tintIndex).color(state) : tints.get(tintIndex).colorAt(state, pos);
    }
}
