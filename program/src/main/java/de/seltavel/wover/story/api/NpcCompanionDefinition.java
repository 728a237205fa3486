package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceKey;

/**
 * Two characters who occur together. One of them is the {@link #npc leader}, the other the {@link #companion
 * companion}. {@link #maxDistance} is how far apart the two are spawned, between 1 and 32 blocks, and
 * {@link #order} orders several companions. A character cannot be their own companion.
 */
public record NpcCompanionDefinition(ResourceKey<NpcDefinition> npc,
                                     ResourceKey<NpcDefinition> companion,
                                     int maxDistance,
                                     int order) {
    /**
     * max_distance falls back to 6 and must be between 1 and 32, while order falls back to 0 and
     * takes any int. The final check rejects a character paired with themselves, both when
     * decoding and when encoding.
     */
    public static final Codec<NpcCompanionDefinition> CODEC = RecordCodecBuilder
            .<NpcCompanionDefinition>create(i -> i
                    .group(
                            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcCompanionDefinition::npc),
                            NpcRegistry.KEY_CODEC.fieldOf("companion").forGetter(NpcCompanionDefinition::companion),
                            Codec.intRange(1, 32).optionalFieldOf("max_distance", 6)
                                    .forGetter(NpcCompanionDefinition::maxDistance),
                            Codec.INT.optionalFieldOf("order", 0).forGetter(NpcCompanionDefinition::order)
                    )
                    .apply(i, NpcCompanionDefinition::new)
            )
            .validate(d -> d.npc.equals(d.companion)
                    ? DataResult.error(() -> "A character cannot spawn with themselves")
                    : DataResult.success(d));
}
