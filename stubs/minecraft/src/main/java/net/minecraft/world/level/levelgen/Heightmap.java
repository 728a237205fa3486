// Stand-in for Minecraft (not served from Maven Central): the height of the top block of a column, by what counts as a top.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    /**
     * Unlike Minecraft, where an instance holds the heights of one chunk, this stub cannot be
     * instantiated and only carries the types and their predicates.
     */
    private Heightmap() {
    }

    public enum Types implements StringRepresentable {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", s -> !s.isAir()),
        WORLD_SURFACE("WORLD_SURFACE", s -> !s.isAir()),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", BlockState::blocksMotion),
        OCEAN_FLOOR("OCEAN_FLOOR", BlockState::blocksMotion),
        MOTION_BLOCKING("MOTION_BLOCKING", s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES",
                s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !s.is(net.minecraft.tags.BlockTags.LEAVES));

        public static final StringRepresentable.EnumCodec<Types> CODEC = StringRepresentable.fromEnum(Types::values);

        private final String serializationKey;
        private final Predicate<BlockState> isOpaque;

        Types(String serializationKey, Predicate<BlockState> isOpaque) {
            this.serializationKey = serializationKey;
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }

        @Override
        public String getSerializedName() {
            return serializationKey;
        }
    }
}
