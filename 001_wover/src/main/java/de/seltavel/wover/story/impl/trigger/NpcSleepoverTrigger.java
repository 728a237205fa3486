/*
 * Record that names an NPC definition plus an optional expected outcome. The codec reads a
 * required npc and an optional boolean accepted. matches() checks a reported outcome against that
 * setting.
 */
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

@ApiStatus.Internal
public record NpcSleepoverTrigger(ResourceKey<NpcDefinition> npc,
                                  Optional<Boolean> accepted) implements StoryTrigger {
    public static final MapCodec<NpcSleepoverTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcSleepoverTrigger::npc),
            Codec.BOOL.optionalFieldOf("accepted").forGetter(NpcSleepoverTrigger::accepted)
    ).apply(i, NpcSleepoverTrigger::new));

    /**
     * An absent accepted matches both outcomes; otherwise only the equal outcome matches. For
     * example, with accepted=false, matches(false) returns true and matches(true) returns false.
     */
    public boolean matches(boolean wasAccepted) {
        return accepted.isEmpty() || accepted.get() == wasAccepted;
    }

    @Override
    public MapCodec<NpcSleepoverTrigger> codec() {
        return CODEC;
    }
}
