/*
 * Record holding one advancement Identifier, read and written under the required advancement
 * field. Identifier.CODEC checks only the id's format, not whether the advancement exists. codec()
 * returns the shared CODEC.
 */
package de.seltavel.wover.story.impl.trigger;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.StoryTrigger;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record AdvancementTrigger(Identifier advancement) implements StoryTrigger {
    public static final MapCodec<AdvancementTrigger> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("advancement").forGetter(AdvancementTrigger::advancement)
    ).apply(i, AdvancementTrigger::new));

    @Override
    public MapCodec<AdvancementTrigger> codec() {
        return CODEC;
    }
}
