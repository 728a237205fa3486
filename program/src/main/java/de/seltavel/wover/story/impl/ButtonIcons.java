/*
 * Picks the icon shown beside a dialog option. A button gets the quest icon when its slot is
 * QUEST, when its effects touch a quest (searched through IfEffect branches as well), or when an
 * active quest's current stage lists a click on that button among its completion triggers.
 * Otherwise the icon follows where the button leads. The caller supplies each quest's progress,
 * and the quest definitions are read from the server's registry.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.ButtonChoiceTrigger;
import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.ButtonLeadsTo;
import de.seltavel.wover.story.api.ButtonSlot;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestProgress;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStatus;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryTrigger;
import de.seltavel.wover.story.impl.effect.AdvanceQuestEffect;
import de.seltavel.wover.story.impl.effect.EndHomeQuestEffect;
import de.seltavel.wover.story.impl.effect.FailQuestEffect;
import de.seltavel.wover.story.impl.effect.IfEffect;
import de.seltavel.wover.story.impl.effect.StartQuestEffect;
import de.seltavel.wover.story.impl.net.OpenDialogPayload.OptionIcon;
import de.seltavel.wover.story.impl.trigger.CriterionStoryTrigger;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class ButtonIcons {
    private ButtonIcons() {}

    /** The icon a button carries. */
    public static OptionIcon of(
            MinecraftServer server,
            Map<ResourceKey<QuestDefinition>, QuestProgress> quests,
            ResourceKey<ScreenDefinition> screen,
            ResourceKey<ButtonDefinition> button,
            ButtonDefinition def
    ) {
        // The quest checks come first, so a quest button that also closes the dialog shows QUEST,
        // not EXIT. Because of short-circuiting, awaited and its registry lookups run only when
        // the cheaper checks fail.
        if (def.slot() == ButtonSlot.QUEST
                || touchesQuest(def.effects())
                || awaited(server, quests, screen, button)) {
            return OptionIcon.QUEST;
        }

        return switch (def.leadsTo()) {
            case ButtonLeadsTo.Close c -> OptionIcon.EXIT;
            case ButtonLeadsTo.BackTo b -> OptionIcon.BACK;
            case ButtonLeadsTo.BackToBeginning b -> OptionIcon.BACK;
            case ButtonLeadsTo.OpenShop s -> OptionIcon.SHOP;
            // Any other destination gets no icon.
            default -> OptionIcon.NONE;
        };
    }

    /** Whether the effects start, advance, fail or end a home quest, also inside branches. */
    public static boolean touchesQuest(List<StoryEffect> effects) {
        for (StoryEffect effect : effects) {
            switch (effect) {
                case StartQuestEffect e -> { return true; }
                case AdvanceQuestEffect e -> { return true; }
                case FailQuestEffect e -> { return true; }
                case EndHomeQuestEffect e -> { return true; }
                // Both branches count, whichever would run at click time. An IfEffect with no
                // quest effect in either branch falls through to the next effect rather than
                // returning false.
                case IfEffect e -> {
                    if (touchesQuest(e.then()) || touchesQuest(e.otherwise())) return true;
                }
                default -> {}
            }
        }
        return false;
    }

    /** Whether a button is what a quest's current stage is waiting for [a choice criterion of its `complete`]. */
    private static boolean awaited(
            MinecraftServer server,
            Map<ResourceKey<QuestDefinition>, QuestProgress> quests,
            ResourceKey<ScreenDefinition> screen,
            ResourceKey<ButtonDefinition> button
    ) {
        // With no quests, this returns before the quest registry is looked up.
        if (quests.isEmpty()) return false;
        Registry<QuestDefinition> registry = server.registryAccess().lookupOrThrow(QuestRegistry.QUEST_REGISTRY);

        for (var e : quests.entrySet()) {
            QuestProgress progress = e.getValue();
            // Only an active quest with a known current stage can be waiting for a click, so any
            // other quest is skipped.
            if (progress.status() != QuestStatus.ACTIVE || progress.stage().isEmpty()) continue;

            var def = registry.getOptional(e.getKey());
            // A quest whose key is not in the registry is skipped instead of failing.
            if (def.isEmpty()) continue;

            // A negative index means the stored stage is not among the definition's stages, so
            // that quest is skipped.
            int index = def.get().indexOf(progress.stage().get());
            if (index < 0) continue;

            // Only the current stage's complete triggers are checked, so a click awaited by a
            // later stage does not earn the icon yet.
            for (StoryTrigger trigger : def.get().stages().get(index).complete()) {
                if (names(trigger, screen, button)) return true;
            }
        }
        return false;
    }

    /** Whether a stage "complete" trigger is a click on this very button. */
    static boolean names(
            StoryTrigger trigger,
            ResourceKey<ScreenDefinition> screen,
            ResourceKey<ButtonDefinition> button
    ) {
        // The trigger's button must be present and equal to this one, so a trigger without a
        // button never matches. An absent screen matches any screen: a trigger naming button B
        // with no screen matches B on screen X and on screen Y.
        return trigger instanceof CriterionStoryTrigger criterion
                && criterion.criterion().triggerInstance()
                instanceof ButtonChoiceTrigger.TriggerInstance choice
                && choice.button().filter(button::equals).isPresent()
                && choice.screen().map(screen::equals).orElse(true);
    }
}
