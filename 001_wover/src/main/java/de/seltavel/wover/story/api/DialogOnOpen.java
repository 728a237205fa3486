package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * A condition-guarded bundle of {@link StoryEffect}s run right when a dialog opens.
 * <p>
 * Unlike an option's effects, which run when the player <em>takes</em> the option, these
 * run when the dialog <em>opens</em>.
 *
 * @param condition when all of these match, {@code effects} run
 * @param effects   the effects
 */
public record DialogOnOpen(List<LootItemCondition> condition, List<StoryEffect> effects) {
    /**
     * Both fields may be left out. An entry without effects adds nothing when it holds.
     */
    public static final Codec<DialogOnOpen> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                    LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("condition", List.of())
                            .forGetter(DialogOnOpen::condition),
                    StoryEffect.CODEC.listOf().optionalFieldOf("effects", List.of())
                            .forGetter(DialogOnOpen::effects)
            )
            .apply(i, DialogOnOpen::new)
    );


    /**
     * Collects every effect applying to an open: the opener's effects when an opener opened
     * the dialog, plus the matching {@code on_open} bundles. The caller runs them.
     *
     * @param opener the opener that opened the dialog, or empty
     * @param onOpen the dialog's on_open entries
     * @param holds  whether an entry's conditions hold for the player
     *
     * @return the effects to run
     */
    public static List<StoryEffect> collect(
            Optional<DialogOpener> opener,
            List<DialogOnOpen> onOpen,
            Predicate<DialogOnOpen> holds
    ) {
        // Order matters, because the caller runs the effects in list order. The opener's effects
        // come first, then the effects of each on_open entry that holds, in authored order. With
        // no opener and no matching entry the result is an empty list. A fresh mutable list is
        // returned on every call.
        List<StoryEffect> effects = new ArrayList<>();
        opener.ifPresent(o -> effects.addAll(o.effects()));
        for (DialogOnOpen entry : onOpen) {
            if (holds.test(entry)) effects.addAll(entry.effects());
        }
        return effects;
    }
}
