// Stand-in for Minecraft (not served from Maven Central): what a tool does to the block it is used on: its transforms, tried in order.
package net.minecraft.core.component;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public record BlockTransformer(List<BlockTransformData> transforms) {
    /** One transform: the state it gives and the sound it plays. */
    public record BlockTransformData(BlockStateProvider provider, Optional<SoundEvent> sound) {
        public static Builder builder(BlockStateProvider provider) {
            return new Builder(provider);
        }

        public static final class Builder {
            private final BlockStateProvider provider;
            private SoundEvent sound;

            private Builder(BlockStateProvider provider) {
                this.provider = provider;
            }

            public Builder sound(SoundEvent sound) {
                this.sound = sound;
                return this;
            }

            public BlockTransformData build() {
                return new BlockTransformData(provider, Optional.ofNullable(sound));
            }
        }
    }

    /** The state the first transform that applies gives the block at the position. */
    public Optional<BlockState> transform(LevelAccessor level, RandomSource random, BlockPos pos) {
        for (BlockTransformData transform : transforms) {
            BlockState state = transform.provider().getState(level, random, pos);
            if (state != null) return Optional.of(state);
        }
        return Optional.empty();
    }
}
