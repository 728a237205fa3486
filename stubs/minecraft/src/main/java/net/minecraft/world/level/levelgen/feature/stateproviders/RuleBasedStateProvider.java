// Stand-in for Minecraft (not served from Maven Central): gives the state of the first rule whose predicate holds at the position.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike the game's rule-based provider, which has a registered codec, this stub keeps the
 * interface's default codec(), so writing it to data throws UnsupportedOperationException.
 */
public record RuleBasedStateProvider(List<Rule> rules) implements BlockStateProvider {
    public record Rule(BlockPredicate ifTrue, BlockStateProvider then) {
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public @Nullable BlockState getState(LevelAccessor level, RandomSource random, BlockPos pos) {
        for (Rule rule : rules) {
            if (rule.ifTrue().test(level, pos)) return rule.then().getState(level, random, pos);
        }
        return null;
    }

    public static final class Builder {
        private final List<Rule> rules = new ArrayList<>();

        public Builder ifTrueThenProvide(BlockPredicate ifTrue, BlockStateProvider then) {
            rules.add(new Rule(ifTrue, then));
            return this;
        }

        public RuleBasedStateProvider build() {
            return new RuleBasedStateProvider(List.copyOf(rules));
        }
    }
}
