/*
 * Records how one NPC relates to another, with a value and an order that is 0 when absent from the
 * data.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceKey;

public record NpcRelationshipDefinition(
        ResourceKey<NpcDefinition> npc,
        ResourceKey<NpcDefinition> other,
        RelationshipValue value,
        int order
) {
    /**
     * validate applies when decoding and when encoding, so a definition whose npc equals other is
     * rejected both on datapack load and in NpcRelationshipBuilder.build.
     */
    public static final Codec<NpcRelationshipDefinition> CODEC = RecordCodecBuilder.<NpcRelationshipDefinition>create((i) -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcRelationshipDefinition::npc),
            NpcRegistry.KEY_CODEC.fieldOf("other").forGetter(NpcRelationshipDefinition::other),
            RelationshipValue.CODEC.fieldOf("value").forGetter(NpcRelationshipDefinition::value),
            Codec.INT.optionalFieldOf("order", 0).forGetter(NpcRelationshipDefinition::order)
    ).apply(i, NpcRelationshipDefinition::new)).validate(d -> d.npc.equals(d.other) ? DataResult.error(() -> "A character has no relationship to themselves") : DataResult.success(d));
}
