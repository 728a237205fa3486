package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * A choice in a dialog.
 *
 * @param id        a stable id, used to remember what the player chose. Quest steps can
 *                  listen for a specific option chosen
 * @param text      the text of the button
 * @param condition the conditions that need to hold, otherwise the option is not offered
 * @param effects   the effects run once the option was picked
 * @param next      the dialog shown once the option was picked. Empty ends the dialog
 * @param markAsked when {@code false}, the choice is not remembered. This makes
 *                  repeatable flavor options possible. Defaults to {@code true}
 * @param group     the optional group this option belongs to
 */
public record DialogOption(
        String id,
        Component text,
        List<LootItemCondition> condition,
        List<StoryEffect> effects,
        Optional<ResourceKey<DialogDefinition>> next,
        boolean markAsked,
        Optional<String> group
) {
    public DialogOption(
            String id,
            Component text,
            List<LootItemCondition> condition,
            List<StoryEffect> effects,
            Optional<ResourceKey<DialogDefinition>> next,
            boolean markAsked
    ) {
        // Ungrouped option.
        this(id, text, condition, effects, next, markAsked, Optional.empty());
    }

    public DialogOption(
            String id,
            Component text,
            List<LootItemCondition> condition,
            List<StoryEffect> effects,
            Optional<ResourceKey<DialogDefinition>> next
    ) {
        // Remembered by default (markAsked true), the same default the codec uses for mark_asked.
        this(id, text, condition, effects, next, true);
    }

    /**
     * Returns a copy of this option placed in the given {@code group}.
     *
     * @param group the group id
     *
     * @return the grouped option
     */
    public DialogOption withGroup(String group) {
        // A copy with every other field kept. Any existing group is replaced, not merged.
        return new DialogOption(this.id, this.text, this.condition, this.effects, this.next, this.markAsked,
                Optional.of(group)
        );
    }

    /**
     * id and text are required. This codec accepts an empty id, but DialogDefinition.validate
     * rejects it, along with ids repeated within one dialog. mark_asked defaults to true, and a
     * missing group or next stays empty.
     */
    public static final Codec<DialogOption> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                    Codec.STRING.fieldOf("id").forGetter(DialogOption::id),
                    ComponentSerialization.CODEC.fieldOf("text").forGetter(DialogOption::text),
                    LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("condition", List.of())
                            .forGetter(DialogOption::condition),
                    StoryEffect.CODEC.listOf().optionalFieldOf("effects", List.of())
                            .forGetter(DialogOption::effects),
                    DialogRegistry.KEY_CODEC.optionalFieldOf("next").forGetter(DialogOption::next),
                    Codec.BOOL.optionalFieldOf("mark_asked", true).forGetter(DialogOption::markAsked),
                    Codec.STRING.optionalFieldOf("group").forGetter(DialogOption::group)
            )
            .apply(i, DialogOption::new)
    );
}
