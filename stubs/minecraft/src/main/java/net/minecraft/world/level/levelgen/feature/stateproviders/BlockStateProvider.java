// Stand-in for Minecraft (not served from Maven Central): gives the block state to put at a position; written as {"type": <provider type>, ...},
// the types being the codecs of the built-in registry worldgen/block_state_provider_type.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface BlockStateProvider {
    Codec<BlockStateProvider> DIRECT_CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.BLOCK_STATE_PROVIDER_TYPE
            .byNameCodec().dispatch("type", BlockStateProvider::codec, c -> c));

    static SimpleStateProvider simple(BlockState state) {
        return new SimpleStateProvider(state);
    }

    static SimpleStateProvider simple(Block block) {
        return simple(block.defaultBlockState());
    }

    /** The state to put at the position, or null when this provider gives none there. */
    @Nullable
    BlockState getState(LevelAccessor level, RandomSource random, BlockPos pos);

    /** The type written with the provider; providers made in code only have none. */
    default MapCodec<? extends BlockStateProvider> codec() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not written to data");
    }
}
