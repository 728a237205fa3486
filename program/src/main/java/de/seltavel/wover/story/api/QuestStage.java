/*
 * Holds one stage of a quest: its id, its display text, the triggers that complete it, the loot
 * conditions and the effects. The stage can be decoded from data through CODEC, or built in code
 * through Builder, which collects entries in mutable lists and turns them into an immutable record
 * in build.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * A stage of a {@link QuestDefinition}.
 *
 * @param id        the stage id, unique within the quest
 * @param text      the text of the stage
 * @param complete  the triggers that complete the stage
 * @param condition the conditions of the stage
 * @param effects   the effects of the stage
 */
public record QuestStage(
        String id,
        Component text,
        List<StoryTrigger> complete,
        List<LootItemCondition> condition,
        List<StoryEffect> effects
) {
    /**
     * Id and text are required, and the three lists default to empty when they are missing.
     */
    public static final Codec<QuestStage> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(QuestStage::id),
            ComponentSerialization.CODEC.fieldOf("text").forGetter(QuestStage::text),
            StoryTrigger.CODEC.listOf().optionalFieldOf("complete", List.of()).forGetter(QuestStage::complete),
            LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("condition", List.of()).forGetter(QuestStage::condition),
            StoryEffect.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(QuestStage::effects)
    ).apply(i, QuestStage::new));

    public static Builder builder(String id, Component text) {
        return new Builder(id, text);
    }

    /**
     * The given key becomes a translatable component, so the text is localized on display.
     */
    public static Builder builder(String id, String langKey) {
        return builder(id, Component.translatable(langKey));
    }

    /**
     * Each call appends to its list rather than replacing it, so calling complete twice keeps the
     * triggers from both calls.
     */
    public static final class Builder {
        private final String id;
        private final Component text;
        private final List<StoryTrigger> complete = new ArrayList<>();
        private final List<LootItemCondition> condition = new ArrayList<>();
        private final List<StoryEffect> effects = new ArrayList<>();

        private Builder(String id, Component text) {
            this.id = id;
            this.text = text;
        }

        public Builder complete(StoryTrigger... triggers) {
            // List.of throws on a null element, so a null trigger fails at this call.
            complete.addAll(List.of(triggers));
            return this;
        }

        public Builder condition(LootItemCondition condition) {
            this.condition.add(condition);
            return this;
        }

        public Builder effects(StoryEffect... effects) {
            this.effects.addAll(List.of(effects));
            return this;
        }

        public QuestStage build() {
            // Copies each list, so later calls on this builder don't change a stage that was
            // already built; List.copyOf also rejects null elements.
            return new QuestStage(id, text, List.copyOf(complete), List.copyOf(condition), List.copyOf(effects));
        }
    }
}
