package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceKey;

/**
 * A beauty rule that an add-on adds to a {@link BeautyRuleSet}; {@link #order} places it among
 * the set's own rules (negative before, otherwise after).
 */
public record HomeBeautyRuleDefinition(
        ResourceKey<BeautyRuleSet> ruleSet,
        int order,
        BeautyRule rule
) {
    /** The rule's fields sit in the same object as "rule_set" and "order". */
    public static final Codec<HomeBeautyRuleDefinition> CODEC = RecordCodecBuilder.create(i -> i.group(
            BeautyRuleSets.KEY_CODEC.fieldOf("rule_set").forGetter(HomeBeautyRuleDefinition::ruleSet),
            Codec.INT.optionalFieldOf("order", 0).forGetter(HomeBeautyRuleDefinition::order),
            MapCodec.assumeMapUnsafe(BeautyRule.CODEC).forGetter(HomeBeautyRuleDefinition::rule)
    ).apply(i, HomeBeautyRuleDefinition::new));
}
