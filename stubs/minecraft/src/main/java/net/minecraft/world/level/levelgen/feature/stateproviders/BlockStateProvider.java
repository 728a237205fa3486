// Stand-in for Minecraft (not served from Maven Central): gives the block state a feature places at a position; written as
// {"type": <provider type>, ...}, the types being the codecs of the built-in registry worldgen/block_state_provider_type.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockStateProvider {
    public static final Codec<BlockStateProvider> DIRECT_CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.BLOCK_STATE_PROVIDER_TYPE
            .byNameCodec().dispatch("type", BlockStateProvider::codec, c -> c));

    public static SimpleStateProvider simple(BlockState state) {
        return new SimpleStateProvider(state);
    }

    public static SimpleStateProvider simple(Block block) {
        return simple(block.defaultBlockState());
    }

    protected abstract MapCodec<? extends BlockStateProvider> codec();

    public abstract BlockState getState(LevelReader level, RandomSource random, BlockPos pos);
// Stand-in for Minecraft (not served from Maven Central): gives the block state to put at a position (here from the state found there).
package net.minecraft.world.level.levelgen.feature.stateproviders;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface BlockStateProvider {
    /** The state to put at the position, or null when this provider gives none there. */
    @Nullable
    BlockState getState(LevelAccessor level, RandomSource random, BlockPos pos);
}
