/*
 * Record that names one NPC definition by registry key, plus an optional item match. Its MapCodec
 * requires npc and treats carrying as optional, and codec() returns that codec.
 */
package de.seltavel.wover.story.impl.trigger;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryItemMatch;
import de.seltavel.wover.story.api.StoryTrigger;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record NpcInteractTrigger(ResourceKey<NpcDefinition> npc,
                                 Optional<StoryItemMatch> carrying) implements StoryTrigger {
    /**
     * A missing carrying field decodes to Optional.empty(), and an empty Optional is left out on
     * encoding, so data without the field round-trips unchanged.
     */
    public static final MapCodec<NpcInteractTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcInteractTrigger::npc),
            StoryItemMatch.CODEC.optionalFieldOf("carrying").forGetter(NpcInteractTrigger::carrying)
    ).apply(i, NpcInteractTrigger::new));

    /**
     * Builds a trigger with no carrying condition, the same value that decoding produces from data
     * which omits carrying.
     */
    public NpcInteractTrigger(ResourceKey<NpcDefinition> npc) {
        this(npc, Optional.empty());
    }

    @Override
    public MapCodec<NpcInteractTrigger> codec() {
        return CODEC;
    }
}
