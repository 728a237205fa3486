package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * A condition-guarded opening routine. When the conditions hold when a dialog is opened
 * for a player, its {@code pages} replace the dialog's pages for that opening and its
 * {@code effects} run. The first opener whose conditions hold wins, so order starts with
 * the most specific.
 *
 * @param condition the opening conditions, all of which must match
 * @param pages     the pages shown instead of the default pages
 * @param effects   the effects run when this opener fires
 */
public record DialogOpener(
        List<LootItemCondition> condition,
        List<Component> pages,
        List<StoryEffect> effects
) {
    /**
     * pages is required and must be non-empty, enforced by validate(). condition and effects
     * default to empty lists.
     */
    public static final Codec<DialogOpener> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                    LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("condition", List.of())
                            .forGetter(DialogOpener::condition),
                    ComponentSerialization.CODEC.listOf().fieldOf("pages").forGetter(DialogOpener::pages),
                    StoryEffect.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(DialogOpener::effects)
            )
            .apply(i, DialogOpener::new)
    )
            .validate(DialogOpener::validate);

    /**
     * Creates an opener from conditions, effects and lang keys.
     *
     * @param condition the opening conditions, all of which must match
     * @param effects   the effects run when this opener fires
     * @param pageKeys  the translation keys of the pages shown instead of the defaults
     *
     * @return the opener
     */
    public static DialogOpener of(List<LootItemCondition> condition, List<StoryEffect> effects, String... pageKeys) {
        // Each key becomes a translatable component, in argument order. of(c, e, "x.p1", "x.p2")
        // gives two pages. Passing no keys gives an empty page list, which of() does not reject
        // but validate() does.
        List<Component> pages = new ArrayList<>();
        for (String key : pageKeys) pages.add(Component.translatable(key));
        // List.copyOf snapshots the inputs, so later changes to the caller's lists do not reach
        // the opener. It also throws NullPointerException on a null element.
        return new DialogOpener(List.copyOf(condition), List.copyOf(pages), List.copyOf(effects));
    }

    public DataResult<DialogOpener> validate() {
        return this.pages.isEmpty()
                ? DataResult.error(() -> "A dialog opener needs at least one page")
                : DataResult.success(this);
    }

    /**
     * Selects the first opener, in authored order, whose conditions hold. Empty when none
     * match or the list is empty, which means the default pages show.
     *
     * @param openers the openers
     * @param holds   whether an opener's conditions hold for the player
     *
     * @return the selected opener
     */
    public static Optional<DialogOpener> select(
            List<DialogOpener> openers,
            Predicate<DialogOpener> holds
    ) {
        // The first opener that holds wins, and later openers are not tested at all. That is why
        // the list has to run from most to least specific.
        for (DialogOpener opener : openers) {
            if (holds.test(opener)) return Optional.of(opener);
        }
        return Optional.empty();
    }
}
