/*
 * Holds a data-driven button, decoded from data files by CODEC or produced by ButtonBuilder. Both
 * paths run validate, so a button that lists no screen fails to load or build. Screen code can ask
 * appearsOn whether the button belongs on a given screen.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * A button: the screens it appears on, its text and conditions, and what happens when it is
 * chosen.
 */
public record ButtonDefinition(
    List<ResourceKey<ScreenDefinition>> appearsOn,
    Component text,
    List<LootItemCondition> condition,
    ButtonAfterChosen afterChosen,
    Optional<String> group,
    ButtonLeadsTo leadsTo,
    List<StoryEffect> effects,
    ButtonSlot slot,
    int priority
) {
    /**
     * appears_on, text and leads_to are required fields. The others default when absent: condition
     * and effects to empty lists, after_chosen to CHECK, slot to SMALLTALK and priority to 0. The
     * trailing validate rejects a decoded button whose appears_on list is empty.
     */
    public static final Codec<ButtonDefinition> CODEC = RecordCodecBuilder.<ButtonDefinition>create(i -> i.group(
        ScreenRegistry.KEY_CODEC.listOf().fieldOf("appears_on").forGetter(ButtonDefinition::appearsOn),
        ComponentSerialization.CODEC.fieldOf("text").forGetter(ButtonDefinition::text),
        LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("condition", List.of()).forGetter(ButtonDefinition::condition),
        ButtonAfterChosen.CODEC.optionalFieldOf("after_chosen", ButtonAfterChosen.CHECK).forGetter(ButtonDefinition::afterChosen),
        Codec.STRING.optionalFieldOf("group").forGetter(ButtonDefinition::group),
        ButtonLeadsTo.CODEC.fieldOf("leads_to").forGetter(ButtonDefinition::leadsTo),
        StoryEffect.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(ButtonDefinition::effects),
        ButtonSlot.CODEC.optionalFieldOf("slot", ButtonSlot.SMALLTALK).forGetter(ButtonDefinition::slot),
        Codec.INT.optionalFieldOf("priority", 0).forGetter(ButtonDefinition::priority)
    ).apply(i, ButtonDefinition::new)).validate(ButtonDefinition::validate);

    /**
     * The only rule checked is a non-empty appears_on, because a button with no screen could never
     * be shown.
     */
    public DataResult<ButtonDefinition> validate() {
        if (appearsOn.isEmpty()) {
            return DataResult.error(() -> "A button needs at least one screen in appears_on");
        }
        return DataResult.success(this);
    }

    /**
     * A linear search of the list, so a screen that is listed twice still gives true.
     */
    public boolean appearsOn(ResourceKey<ScreenDefinition> screen) {
        return appearsOn.contains(screen);
    }
}
