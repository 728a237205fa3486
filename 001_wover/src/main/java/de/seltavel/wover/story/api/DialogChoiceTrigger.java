/*
 * Defines an advancement criterion that fires when a player picks a dialog option. Callers pass
 * the dialog key and option id to trigger, and the base trigger then tests each of that player's
 * listening instances with matches. Instances come from JSON through CODEC or from the chose
 * factories, which build them through StoryCriteria.DIALOG_CHOICE. An absent dialog or option
 * field acts as a wildcard, and the factories always leave the player condition empty.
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
 * Fires when a player makes a choice in a dialog. Optionally per dialog and option.
 */
public class DialogChoiceTrigger extends SimpleCriterionTrigger<DialogChoiceTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player, ResourceKey<DialogDefinition> dialog, String option) {
        // The lambda is only the dialog and option filter. Awarding the criterion and checking the
        // optional player condition are left to SimpleCriterionTrigger.
        this.trigger(player, i -> i.matches(dialog, option));
    }

    public record TriggerInstance(
            Optional<Holder<LootItemCondition>> player,
            Optional<ResourceKey<DialogDefinition>> dialog,
            Optional<String> option
    ) implements SimpleCriterionTrigger.SimpleInstance {
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                LootItemCondition.CODEC.optionalFieldOf("player").forGetter(TriggerInstance::player),
                DialogRegistry.KEY_CODEC.optionalFieldOf("dialog").forGetter(TriggerInstance::dialog),
                Codec.STRING.optionalFieldOf("option").forGetter(TriggerInstance::option)
        ).apply(i, TriggerInstance::new));

        /**
         * Matches only this exact option id within the given dialog.
         */
        public static Criterion<TriggerInstance> chose(DialogKey dialog, String option) {
            return StoryCriteria.DIALOG_CHOICE.createCriterion(
                    new TriggerInstance(Optional.empty(), Optional.of(dialog.key()), Optional.of(option))
            );
        }

        /**
         * Leaving the option empty makes every option of the dialog count.
         */
        public static Criterion<TriggerInstance> chose(DialogKey dialog) {
            return StoryCriteria.DIALOG_CHOICE.createCriterion(
                    new TriggerInstance(Optional.empty(), Optional.of(dialog.key()), Optional.empty())
            );
        }

        public boolean matches(ResourceKey<DialogDefinition> dialog, String option) {
            // Each field either is empty or must be equal. With dialog "a" and no option, ("a",
            // "yes") and ("a", "no") match but ("b", "yes") does not. The ids are compared with
            // String.equals, so the check is case-sensitive, and a null option only passes when
            // the option field is empty.
            return (this.dialog.isEmpty() || this.dialog.get().equals(dialog))
                    && (this.option.isEmpty() || this.option.get().equals(option));
        }

    }
}
