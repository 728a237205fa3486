package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * One page of a {@link ScreenDefinition}'s body.
 *
 * @param text      the page text, shown in the pager
 * @param condition loot-condition set gating this page. Empty = always applies
 * @param effects   effects attached to this page
 * @param elseText  alternate text shown when {@link #condition} does not hold. Omitted: the page
 *                  is dropped for such viewers
 */
public record ScreenPage(
        Component text,
        List<LootItemCondition> condition,
        List<StoryEffect> effects,
        Optional<Component> elseText
) {
    /**
     * Only "text" is required. An absent "condition" means the page always applies.
     */
    public static final Codec<ScreenPage> CODEC = RecordCodecBuilder.create(i -> i.group(
            ComponentSerialization.CODEC.fieldOf("text").forGetter(ScreenPage::text),
            LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("condition", List.of())
                    .forGetter(ScreenPage::condition),
            StoryEffect.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(ScreenPage::effects),
            ComponentSerialization.CODEC.optionalFieldOf("else_text").forGetter(ScreenPage::elseText)
    ).apply(i, ScreenPage::new));

    /**
     * A page built without else text disappears entirely for viewers who fail its condition.
     */
    public ScreenPage(Component text, List<LootItemCondition> condition, List<StoryEffect> effects) {
        this(text, condition, effects, Optional.empty());
    }

    public ScreenPage(Component text) {
        this(text, List.of(), List.of());
    }

    /** Unconditional page shown from a translation key. */
    public static ScreenPage of(String langKey) {
        return new ScreenPage(Component.translatable(langKey));
    }

    /** This page with {@code elseText} shown to viewers who fail its condition. */
    public ScreenPage withElseText(Component elseText) {
        // Replaces any else text already set and keeps the text, condition and effects.
        return new ScreenPage(this.text, this.condition, this.effects, Optional.of(elseText));
    }

    /**
     * The page for viewers who fail this page's condition: {@link #elseText} becomes the page text
     * and the effects are kept. The else page carries no condition, so it is never itself a
     * failure case.
     */
    public Optional<ScreenPage> otherwise() {
        // The else page keeps the original effects, so a viewer who fails the condition still gets
        // them. It drops the condition so that select never tests it again.
        return this.elseText.map(text -> new ScreenPage(text, List.of(), this.effects));
    }

    /**
     * Resolves a conditioned page sequence to what one viewer reads: passing pages read as
     * defined, failing pages read as their else branch ({@link #otherwise()}); failing pages
     * without an else branch are dropped. Input order is preserved.
     */
    public static List<ScreenPage> select(List<ScreenPage> pages, Predicate<ScreenPage> holds) {
        // Sized for the worst case. The result can be shorter because failing pages without else
        // text are dropped.
        List<ScreenPage> result = new ArrayList<>(pages.size());
        // Example: [A passes, B fails with else text, C fails without] gives [A, B's else page].
        for (ScreenPage page : pages) {
            if (holds.test(page)) {
                result.add(page);
            } else {
                page.otherwise().ifPresent(result::add);
            }
        }
        // The returned list is unmodifiable, so callers cannot change it.
        return List.copyOf(result);
    }
}
