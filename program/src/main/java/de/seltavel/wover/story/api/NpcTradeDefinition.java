package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceKey;

/**
 * A trade definition - what someone sells under which conditions.
 * <p>
 * Multiple trade definitions can belong to a single npc; {@link #order} orders them.
 */
public record NpcTradeDefinition(
        ResourceKey<NpcDefinition> npc,
        int order,
        NpcDefinition.TradeRule rule
) {
    /**
     * assumeMapUnsafe puts TradeRule's fields into the same object as "npc" and "order", so
     * TradeRule.CODEC must encode to a map. Unlike speech, no validate step runs here.
     */
    public static final Codec<NpcTradeDefinition> CODEC = RecordCodecBuilder.<NpcTradeDefinition>create(i -> i
            .group(
                    NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcTradeDefinition::npc),
                    Codec.INT.optionalFieldOf("order", 0).forGetter(NpcTradeDefinition::order),
                    MapCodec.assumeMapUnsafe(NpcDefinition.TradeRule.CODEC).forGetter(NpcTradeDefinition::rule)
            )
            .apply(i, NpcTradeDefinition::new)
    );
}
