package de.seltavel.wover.story.impl.trigger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryTrigger;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * The reaction to a sleepover invite.
 *
 * @param npc      which NPC
 * @param accepted whether the offer has to be accepted or declined,
 *                 any answer counts when omitted
 */
@ApiStatus.Internal
public record NpcSleepoverTrigger(
        ResourceKey<NpcDefinition> npc,
        Optional<Boolean> accepted
) implements StoryTrigger {
    /**
     * An omitted accepted stays empty rather than defaulting to false, so any answer to the invite
     * counts.
     */
    public static final MapCodec<NpcSleepoverTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcSleepoverTrigger::npc),
            Codec.BOOL.optionalFieldOf("accepted").forGetter(NpcSleepoverTrigger::accepted)
    ).apply(i, NpcSleepoverTrigger::new));

    /**
     * Empty matches both answers; otherwise the answer must equal the stored value.
     */
    public boolean matches(boolean wasAccepted) {
        return accepted.isEmpty() || accepted.get() == wasAccepted;
    }

    @Override
    public MapCodec<NpcSleepoverTrigger> codec() {
        return CODEC;
    }
}
