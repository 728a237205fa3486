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

/**
 * Fires when a player interacts with a quest NPC. With <code>carrying</code>
 * the player also has to carry a matching item.
 *
 * @param npc      which NPC the player has to interact with
 * @param carrying an item the player has to carry for this interaction
 */
@ApiStatus.Internal
public record NpcInteractTrigger(
        ResourceKey<NpcDefinition> npc,
        Optional<StoryItemMatch> carrying
) implements StoryTrigger {
    /**
     * The npc key is required. When carrying is omitted it stays empty and no item is required.
     */
    public static final MapCodec<NpcInteractTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcInteractTrigger::npc),
            StoryItemMatch.CODEC.optionalFieldOf("carrying").forGetter(NpcInteractTrigger::carrying)
    ).apply(i, NpcInteractTrigger::new));

    /**
     * Builds a trigger that needs no carried item.
     */
    public NpcInteractTrigger(ResourceKey<NpcDefinition> npc) {
        this(npc, Optional.empty());
    }

    @Override
    public MapCodec<NpcInteractTrigger> codec() {
        return CODEC;
    }
}
