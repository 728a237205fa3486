// Stand-in for Minecraft (not served from Maven Central): a surface material rule of world generation, written as {"type": <rule type>, ...};
// the types are the codecs of the built-in registry worldgen/material_rule. The rules are read, not applied: the stand-in has no surface step.
package net.minecraft.world.level.levelgen.material.rule;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public interface MaterialRule {
    Codec<MaterialRule> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.MATERIAL_RULE.byNameCodec()
            .dispatch("type", MaterialRule::codec, c -> c));

    MapCodec<? extends MaterialRule> codec();

    /** Places one block state ("minecraft:block", {"result_state": ...}). */
    record BlockRule(BlockState resultState) implements MaterialRule {
        public static final MapCodec<BlockRule> CODEC = BlockState.CODEC.fieldOf("result_state").xmap(BlockRule::new, BlockRule::resultState);

        @Override
        public MapCodec<BlockRule> codec() {
            return CODEC;
        }
    }

    /** The first of the rules that applies ("minecraft:sequence", {"sequence": [...]}). */
    record SequenceRule(List<MaterialRule> sequence) implements MaterialRule {
        public static final MapCodec<SequenceRule> CODEC = Codec.lazyInitialized(() -> MaterialRule.CODEC).listOf()
                .fieldOf("sequence").xmap(SequenceRule::new, SequenceRule::sequence);

        @Override
        public MapCodec<SequenceRule> codec() {
            return CODEC;
        }
    }
}
