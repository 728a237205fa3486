package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * One candidate line in a speech list.
 * <p>
 * A line is gated by Minecraft's {@link LootItemCondition}s. A line without conditions
 * uses the list's default visibility, while a line with conditions is
 * {@link SpeechVisibility#PRIVATE private by default}. An explicit {@code visibility}
 * always overrides that default.
 *
 * @param text       the speech line
 * @param condition  loot conditions gating selection (empty = always eligible)
 * @param weight     draw weight for random selection (default 1)
 * @param visibility explicit override, or empty to use the default
 */
public record SpeechLine(
        Component text,
        List<LootItemCondition> condition,
        int weight,
        Optional<SpeechVisibility> visibility
) {
    public static final int DEFAULT_WEIGHT = 1;

    /**
     * Decoding needs only text: a missing condition reads as an empty list, a missing weight as 1,
     * and a written weight below 1 is rejected.
     */
    public static final Codec<SpeechLine> CODEC = RecordCodecBuilder.create(i -> i.group(
            ComponentSerialization.CODEC.fieldOf("text").forGetter(SpeechLine::text),
            LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("condition", List.of())
                    .forGetter(SpeechLine::condition),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("weight", DEFAULT_WEIGHT)
                    .forGetter(SpeechLine::weight),
            SpeechVisibility.CODEC.optionalFieldOf("visibility")
                    .forGetter(SpeechLine::visibility)
    ).apply(i, SpeechLine::new));

    /**
     * Unconditional line with default weight and no explicit visibility.
     */
    public static SpeechLine of(Component text) {
        return new SpeechLine(text, List.of(), DEFAULT_WEIGHT, Optional.empty());
    }

    /**
     * Unconditional line from a translation key.
     */
    public static SpeechLine translatable(String key) {
        return of(Component.translatable(key));
    }

    /**
     * Returns a new line; this one is left unchanged.
     */
    public SpeechLine weight(int newWeight) {
        return new SpeechLine(text, condition, newWeight, visibility);
    }

    public SpeechLine visibility(SpeechVisibility newVisibility) {
        return new SpeechLine(text, condition, weight, Optional.of(newVisibility));
    }

    /**
     * Appends to the existing conditions rather than replacing them, and stores an unmodifiable
     * copy. Adding the first condition also changes the default visibility from the list's to
     * PRIVATE.
     */
    public SpeechLine when(LootItemCondition... moreConditions) {
        var all = new ArrayList<>(condition);
        all.addAll(List.of(moreConditions));
        return new SpeechLine(text, List.copyOf(all), weight, visibility);
    }

    /**
     * The effective {@link SpeechVisibility}: the explicit one if set, otherwise the list
     * default for lines without conditions and {@code PRIVATE} for lines with conditions.
     */
    public SpeechVisibility visibilityIn(SpeechVisibility listDefault) {
        // With listDefault SHARED, an unconditional line is SHARED and a conditional one is
        // PRIVATE. An explicit PUBLIC or PRIVATE wins in both cases.
        return visibility.orElse(
                condition.isEmpty() ? listDefault : SpeechVisibility.PRIVATE);
    }
}
