/*
 * Fires an advancement criterion each time a player chooses a story button. The server calls
 * trigger with the screen and button keys, and the base class tests each instance listening for
 * that player with matches. An instance's screen and button filters are optional, and an empty
 * filter accepts any key. The two chose factories build criteria from typed keys through
 * StoryCriteria.BUTTON_CHOICE, so datagen code does not have to assemble the Optionals by hand.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Fires for each chosen button; advancements can filter by button and/or screen,
 * including loot conditions on the player.
 */
public class ButtonChoiceTrigger extends SimpleCriterionTrigger<ButtonChoiceTrigger.TriggerInstance> {

    /**
     * Advancement data is decoded into TriggerInstance records through this codec.
     */
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    /**
     * The lambda captures the chosen keys, so each listening instance is checked against this
     * single choice.
     */
    public void trigger(ServerPlayer player, ResourceKey<ScreenDefinition> screen, ResourceKey<ButtonDefinition> button) {
        trigger(player, instance -> instance.matches(screen, button));
    }

    public record TriggerInstance(
        Optional<Holder<LootItemCondition>> player,
        Optional<ResourceKey<ScreenDefinition>> screen,
        Optional<ResourceKey<ButtonDefinition>> button
    ) implements SimpleCriterionTrigger.SimpleInstance {
        /**
         * All three fields are optional, and an absent field decodes to an empty Optional, which
         * means no filter on that key.
         */
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
            LootItemCondition.CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
            ScreenRegistry.KEY_CODEC.optionalFieldOf("screen").forGetter(TriggerInstance::screen),
            ButtonRegistry.KEY_CODEC.optionalFieldOf("button").forGetter(TriggerInstance::button)
        ).apply(i, TriggerInstance::new));

        /**
         * Matches only when this exact button is chosen on this exact screen.
         */
        public static Criterion<TriggerInstance> chose(ScreenKey screen, ButtonKey button) {
            return StoryCriteria.BUTTON_CHOICE.createCriterion(new TriggerInstance(
                Optional.empty(),
                Optional.of(screen.key()),
                Optional.of(button.key())
            ));
        }

        /**
         * The button filter is left empty, so choosing any button on the screen satisfies the
         * criterion.
         */
        public static Criterion<TriggerInstance> chose(ScreenKey screen) {
            return StoryCriteria.BUTTON_CHOICE.createCriterion(new TriggerInstance(
                Optional.empty(),
                Optional.of(screen.key()),
                Optional.empty()
            ));
        }

        /**
         * With screen S and no button filter, matches(S, B1) and matches(S, B2) are true, while
         * matches(T, B1) is false; with both filters empty, every choice matches.
         */
        public boolean matches(ResourceKey<ScreenDefinition> screen, ResourceKey<ButtonDefinition> button) {
            return (this.screen.isEmpty() || this.screen.get().equals(screen))
                && (this.button.isEmpty() || this.button.get().equals(button));
        }
    }
}
