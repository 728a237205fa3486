// Stand-in for Minecraft (not served from Maven Central): a test on the block at a position, written as {"type": id, ...} of its registered type.
package net.minecraft.world.level.levelgen.blockpredicates;

import java.util.List;
import java.util.function.BiPredicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;

public interface BlockPredicate extends BiPredicate<LevelAccessor, BlockPos> {
    // The game's own types are registered before the codec is first used (the nested classes register them as they load).
    Codec<BlockPredicate> CODEC = Codec.lazyInitialized(() -> List.of(TrueBlockPredicate.TYPE, MatchingBlocks.TYPE).isEmpty() ? null
            : BuiltInRegistries.BLOCK_PREDICATE_TYPE.byNameCodec().dispatch("type", BlockPredicate::type, BlockPredicateType::codec));

    BlockPredicateType<?> type();

    /** Holds everywhere. */
    static BlockPredicate alwaysTrue() {
        return TrueBlockPredicate.INSTANCE;
    }

    /** Holds where one of the blocks is. */
    static BlockPredicate matchesBlocks(Block... blocks) {
        return new MatchingBlocks(HolderSet.direct(Block::builtInRegistryHolder, List.of(blocks)));
    }

    final class TrueBlockPredicate implements BlockPredicate {
        static final TrueBlockPredicate INSTANCE = new TrueBlockPredicate();
        static final BlockPredicateType<TrueBlockPredicate> TYPE = register("true", MapCodec.unit(INSTANCE));

        @Override
        public BlockPredicateType<?> type() {
            return TYPE;
        }

        @Override
        public boolean test(LevelAccessor level, BlockPos pos) {
            return true;
        }
    }

    record MatchingBlocks(HolderSet<Block> blocks) implements BlockPredicate {
        static final BlockPredicateType<MatchingBlocks> TYPE = register("matching_blocks",
                BuiltInRegistries.BLOCK.holderByNameCodec().listOf()
                        .<HolderSet<Block>>xmap(list -> HolderSet.direct(list), set -> set.stream().toList())
                        .fieldOf("blocks").xmap(MatchingBlocks::new, MatchingBlocks::blocks));

        @Override
        public BlockPredicateType<?> type() {
            return TYPE;
        }

        @Override
        public boolean test(LevelAccessor level, BlockPos pos) {
            return level.getBlockState(pos).is(blocks);
        }
    }

    private static <P extends BlockPredicate> BlockPredicateType<P> register(String id, MapCodec<P> codec) {
        return Registry.register(BuiltInRegistries.BLOCK_PREDICATE_TYPE, Identifier.withDefaultNamespace(id), () -> codec);
    }
}
