/*
 * Record wrapping a vanilla advancement Criterion, both its trigger type and its conditions, so
 * story data can state any criterion in the stock format. CODEC reads and writes it under the
 * required criterion field.
 */
package de.seltavel.wover.story.impl.trigger;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.StoryTrigger;

import net.minecraft.advancements.triggers.Criterion;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record CriterionStoryTrigger(Criterion<?> criterion) implements StoryTrigger {
    public static final MapCodec<CriterionStoryTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Criterion.CODEC.fieldOf("criterion").forGetter(CriterionStoryTrigger::criterion)
    ).apply(i, CriterionStoryTrigger::new));

    @Override
    public MapCodec<CriterionStoryTrigger> codec() {
        return CODEC;
    }
}
