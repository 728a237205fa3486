/*
 * Ties a gift rule to the NPC that receives it, with an order for breaking ties that is 0 when
 * absent.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceKey;

public record NpcGiftDefinition(
        ResourceKey<NpcDefinition> npc,
        int order,
        GiftRule rule
) {
    public static final Codec<NpcGiftDefinition> CODEC = RecordCodecBuilder.create((i) -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcGiftDefinition::npc),
            Codec.INT.optionalFieldOf("order", 0).forGetter(NpcGiftDefinition::order),
            MapCodec.assumeMapUnsafe(GiftRule.CODEC).forGetter(NpcGiftDefinition::rule)
    ).apply(i, NpcGiftDefinition::new));
}
