package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestFinish;
import de.seltavel.wover.story.api.QuestProgress;
import de.seltavel.wover.story.api.QuestStage;
import de.seltavel.wover.story.api.QuestStatus;
import de.seltavel.wover.story.api.StoryEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.ApiStatus;

/**
 * The pure quest state machine of Wover Story.
 *
 * <p>It works without a world, a player or a server: state goes in, the new state and a record
 * of what happened come out, and every side effect is left to the runtime.
 */
@ApiStatus.Internal
public final class QuestProgression {
    /** What a step means for the player, so the runtime knows which feedback to give. */
    public enum Event {
        STARTED,
        STAGE_COMPLETED,
        COMPLETED,
        /** The quest was given up with {@code fail}. */
        FAILED
    }

    /**
     * One journal-worthy step: the new progress, the side effects it triggers, what happened and
     * the stage that was completed by it, if any.
     */
    public record Step(
            QuestProgress progress,
            List<StoryEffect> effects,
            Event event,
            Optional<QuestStage> completed
    ) {
    }

    private QuestProgression() {
    }

    /**
     * Appends one line to the journal log, keeping only the 16 newest lines.
     */
    private static List<Component> log(List<Component> before, Component line) {
        // Copy first, since the incoming log may be immutable. The result holds at most 16 lines:
        // a full log of 16 plus one new line drops the oldest and stays at 16.
        var log = new ArrayList<>(before);
        log.add(line);
        while (log.size() > 16) log.remove(0);
        return List.copyOf(log);
    }

    /** Does the player fulfil a quest's {@code requires}? An absent relationship never satisfies a requirement. */
    public static boolean unlocked(QuestDefinition def, OptionalInt relationship) {
        // Without a requirement the quest is always unlocked. With one, the relationship must be
        // present and at least the minimum: with a minimum of 10, a relationship of 10 unlocks and
        // 9 does not.
        return def.requiresRelationship().isEmpty()
                || (relationship.isPresent()
                && relationship.getAsInt() >= def.requiresRelationship().get().min());
    }

    /**
     * Is a unique quest closed? A finished unique quest stays open for its optional window after
     * the finish and is closed afterwards; without a window it is closed right away.
     *
     * Quests that were never finished are never closed.
     */
    public static boolean closed(QuestDefinition def, Optional<QuestFinish> finish, long now) {
        if (def.unique().isEmpty() || finish.isEmpty()) return false;
        var window = def.unique().get().window();
        if (window.isEmpty()) return true;
        // Strictly after the window: finished at tick 1000 with a window of 200, the quest is
        // still open at 1200 and closed from 1201.
        return now > finish.get().time() + window.getAsLong();
    }

    /**
     * May this instance start now? It must not exist yet, the requirement must be met and a
     * unique quest must not have been finished.
     */
    public static boolean startable(
            QuestDefinition def,
            Optional<QuestProgress> existing,
            OptionalInt relationship,
            Optional<QuestFinish> finish
    ) {
        // For a unique quest any recorded finish blocks a new start, even while the window is
        // still open. For other quests the finish is ignored.
        return existing.isEmpty()
                && unlocked(def, relationship)
                && (def.unique().isEmpty() || finish.isEmpty());
    }

    /** Starts the quest at its first stage; does nothing if the quest already has progress. */
    public static Optional<Step> start(QuestDefinition def, Optional<QuestProgress> existing, long time) {
        if (existing.isPresent()) return Optional.empty();
        // A new instance begins at the first stage, so the definition needs at least one stage.
        var progress = new QuestProgress(
                QuestStatus.ACTIVE,
                Optional.of(def.stages().get(0).id()),
                List.of(),
                Optional.empty(),
                time,
                List.of(Component.translatable("wover.story.quest.log.started", def.title()))
        );
        return Optional.of(new Step(progress, List.of(), Event.STARTED, Optional.empty()));
    }

    /**
     * Uses the current wall clock for the finish timestamp.
     */
    public static Optional<Step> advance(QuestDefinition def, QuestProgress current, Optional<String> target, long now) {
        return advance(def, current, target, now, System.currentTimeMillis());
    }

    /**
     * Completes the current stage and moves on to {@code target} or, without a target, to the
     * next stage in order. Jumps are only allowed forward. Completing the last stage completes
     * the quest and adds its rewards to the effects.
     *
     * @param now     the game clock (ticks)
     * @param realNow the wall clock (epoch millis), stored with the finish
     */
    public static Optional<Step> advance(
            QuestDefinition def,
            QuestProgress current,
            Optional<String> target,
            long now,
            long realNow
    ) {
        // Only an active quest with a current stage can move. Completed or failed progress yields
        // no step.
        if (current.status() != QuestStatus.ACTIVE || current.stage().isEmpty()) return Optional.empty();
        int index = def.indexOf(current.stage().get());
        // The stored stage id is no longer in the definition.
        if (index < 0) return Optional.empty();

        var targetIndex = index + 1;
        if (target.isPresent()) {
            targetIndex = def.indexOf(target.get());
            // An unknown target has index -1, so it is rejected here along with backward jumps and
            // jumps onto the current stage.
            if (targetIndex <= index) return Optional.empty(); // forward only
        }

        // Only the current stage is recorded as completed and has its effects run. Stages skipped
        // by a forward jump get neither.
        var done = def.stages().get(index);
        var completed = new ArrayList<>(current.completed());
        completed.add(new QuestProgress.CompletedStage(done.id(), now));
        var effects = new ArrayList<StoryEffect>(done.effects());
        var doneLine = Component.translatable("wover.story.quest.log.stage_done", done.text());

        // Only the implicit next step can run past the end: with three stages, completing index 2
        // without a target gives 3 and completes the quest.
        if (targetIndex >= def.stages().size()) {
            // Rewards are appended after the stage effects, so they run after them.
            effects.addAll(def.rewards());
            return Optional.of(new Step(
                    new QuestProgress(
                            QuestStatus.COMPLETED,
                            Optional.empty(),
                            List.copyOf(completed),
                            Optional.empty(),
                            current.started(),
                            log(log(current.log(), doneLine),
                                    Component.translatable("wover.story.quest.log.completed", def.title())),
                            Optional.of(new QuestProgress.Finished(now, realNow))
                    ),
                    List.copyOf(effects), Event.COMPLETED, Optional.of(done)
            ));
        }

        var target_ = def.stages().get(targetIndex);
        return Optional.of(new Step(
                new QuestProgress(
                        QuestStatus.ACTIVE,
                        Optional.of(target_.id()),
                        List.copyOf(completed),
                        Optional.empty(),
                        current.started(),
                        log(current.log(), doneLine)
                ),
                List.copyOf(effects), Event.STAGE_COMPLETED, Optional.of(done)
        ));
    }

    /**
     * Uses the current wall clock for the finish timestamp.
     */
    public static Optional<Step> fail(QuestDefinition def, QuestProgress current, long now) {
        return fail(def, current, now, System.currentTimeMillis());
    }

    /**
     * Marks the quest as failed. Completed stages are kept, and the stage the quest failed at is
     * recorded.
     */
    public static Optional<Step> fail(QuestDefinition def, QuestProgress current, long now, long realNow) {
        // The same guard as advance: only an active quest with a current stage can fail.
        if (current.status() != QuestStatus.ACTIVE || current.stage().isEmpty()) return Optional.empty();
        // The current stage moves into the failed-at slot and the stage slot is emptied. A failed
        // quest then no longer passes the active-stage guards.
        var progress = new QuestProgress(
                QuestStatus.FAILED,
                Optional.empty(),
                current.completed(),
                current.stage(),
                current.started(),
                log(current.log(), Component.translatable("wover.story.quest.log.failed", def.title())),
                Optional.of(new QuestProgress.Finished(now, realNow))
        );
        // Failing runs no effects.
        return Optional.of(new Step(progress, List.of(), Event.FAILED, Optional.empty()));
    }
}
