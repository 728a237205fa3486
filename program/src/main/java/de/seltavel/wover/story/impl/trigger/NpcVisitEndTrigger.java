/*
 * Record holding only an NPC definition key, which NpcRegistry.KEY_CODEC reads from and writes to
 * the npc field. Omitting that field fails decoding. codec() returns the static CODEC so a
 * StoryTrigger reference can find its concrete codec.
 */
package de.seltavel.wover.story.impl.trigger;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryTrigger;

import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record NpcVisitEndTrigger(ResourceKey<NpcDefinition> npc) implements StoryTrigger {
    public static final MapCodec<NpcVisitEndTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(NpcVisitEndTrigger::npc)
    ).apply(i, NpcVisitEndTrigger::new));

    @Override
    public MapCodec<NpcVisitEndTrigger> codec() {
        return CODEC;
    }
}
