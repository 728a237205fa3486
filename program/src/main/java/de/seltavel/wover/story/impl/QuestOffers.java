package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.ScreenSelection;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryTrigger;
import de.seltavel.wover.story.impl.effect.IfEffect;
import de.seltavel.wover.story.impl.effect.StartQuestEffect;
import de.seltavel.wover.story.impl.trigger.NpcInteractTrigger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Finds the quests an NPC offers a player: every quest started by an effect on a screen reachable
 * from the NPC's introduction or talk screen, following the buttons the player can see.
 */
@ApiStatus.Internal
public final class QuestOffers {
    /**
     * How many screens a search will collect before it stops.
     */
    static final int MAX_SCREENS = 256;

    private QuestOffers() {}

    /** Every quest started anywhere on the screens reachable from this NPC's root screens. */
    public static Set<ResourceKey<QuestDefinition>> offeredBy(final ServerPlayer player, final ResourceKey<NpcDefinition> npc) {
        final Registry<ScreenDefinition> screens =
                player.level().getServer().registryAccess().lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY);
        // Roots are queued without checking their own condition; only screens reached through a
        // button are checked.
        final Deque<ResourceKey<ScreenDefinition>> open = new ArrayDeque<>(roots(player, npc, screens));
        // Roots are marked seen up front, so a button leading back to one does not queue it again.
        final Set<ResourceKey<ScreenDefinition>> seen = new HashSet<>(open);
        final Set<ResourceKey<QuestDefinition>> result = new HashSet<>();
        // Stops once more than MAX_SCREENS screens have been queued.
        while (!open.isEmpty() && seen.size() <= MAX_SCREENS) {
            final ResourceKey<ScreenDefinition> current = open.poll();
            final Optional<ScreenDefinition> def = screens.getOptional(current);
            if (def.isEmpty()) continue;

            // Close effects count whatever path leads to the screen.
            starts(def.get().onClose(), result);
            for (final List<Map.Entry<Identifier, ButtonDefinition>> view
                    : StoryButtons.views(player, current, def.get().closeable())) {
                for (final Map.Entry<Identifier, ButtonDefinition> button : view) {
                    // Every visible button counts, whatever its slot and whether it has been
                    // chosen before; the starts are collected without checking whether the quest
                    // can be started.
                    starts(button.getValue().effects(), result);

                    final Optional<ResourceKey<ScreenDefinition>> target = button.getValue().leadsTo().target();
                    if (target.isEmpty() || seen.contains(target.get())) continue;
                    final Optional<ScreenDefinition> next = screens.getOptional(target.get());
                    // Screens whose condition does not hold for the player are not followed.
                    if (next.isEmpty() || !StoryDialogs.holds(next.get().condition(), player)) continue;
                    // A target is marked seen only once it is followed, so a target whose
                    // condition failed is checked again when another button leads to it.
                    seen.add(target.get());
                    open.add(target.get());
                }
            }
        }
        return result;
    }

    /** Whether the screen is triggered by this player interacting with this NPC, carrying what it asks for. */
    static boolean isTalkScreen(final ScreenDefinition screen, final ResourceKey<NpcDefinition> npc, final ServerPlayer player) {
        for (final StoryTrigger trigger : screen.triggers()) {
            if (trigger instanceof final NpcInteractTrigger n
                    && n.npc().equals(npc)
                    && n.carrying().map(c -> c.isIn(player)).orElse(true)) return true;
        }
        return false;
    }

    /** The talk screen selected among all talk screens of this NPC for this player. */
    static Optional<ResourceKey<ScreenDefinition>> talkRoot(
            final ServerPlayer player,
            final ResourceKey<NpcDefinition> npc,
            final Registry<ScreenDefinition> screens
    ) {
        final List<ResourceKey<ScreenDefinition>> talk = new ArrayList<>();
        for (final Map.Entry<ResourceKey<ScreenDefinition>, ScreenDefinition> e : screens.entrySet()) {
            if (isTalkScreen(e.getValue(), npc, player)) talk.add(e.getKey());
        }
        return ScreenSelection.select(StoryScreens.candidates(player, talk)).map(ScreenSelection.Candidate::key);
    }

    /** Where the search starts: the pending introduction of this NPC, if any, and its talk screen. */
    static List<ResourceKey<ScreenDefinition>> roots(
            final ServerPlayer player,
            final ResourceKey<NpcDefinition> npc,
            final Registry<ScreenDefinition> screens
    ) {
        final List<ResourceKey<ScreenDefinition>> result = new ArrayList<>();
        StoryScreens.pendingIntroduction(player, npc).ifPresent(result::add);
        // When the pending introduction is also the talk root it is listed only once.
        talkRoot(player, npc, screens).filter(k -> !result.contains(k)).ifPresent(result::add);
        return result;
    }

    /** The quests these effects start, including those in both branches of every {@link IfEffect}. */
    static void starts(final List<StoryEffect> effects, final Set<ResourceKey<QuestDefinition>> into) {
        for (final StoryEffect effect : effects) {
            if (effect instanceof final StartQuestEffect start) {
                into.add(start.quest());
            } else if (effect instanceof final IfEffect branch) {
                starts(branch.then(), into);
                starts(branch.otherwise(), into);
            }
        }
    }
}
