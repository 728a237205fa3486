package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/**
 * A player's standing on one quest, including the completed-stage history with timestamps.
 *
 * @param status      lifecycle state
 * @param stage       the current stage id
 * @param completed   every stage finished so far, in order
 * @param failedAt    the stage id it failed at, when {@code FAILED}
 * @param started     game time the quest was first taken
 * @param log         renderable quest progress text entries, up to {@link #MAX_LOG}
 * @param finishedAt  game time and real time of completion, if finished
 */
public record QuestProgress(QuestStatus status,
                            Optional<String> stage,
                            List<CompletedStage> completed,
                            Optional<String> failedAt,
                            long started,
                            List<Component> log,
                            Optional<Finished> finishedAt) {
    /** Cap on stored progress-log lines. */
    public static final int MAX_LOG = 16;

    /** When a quest reached {@code COMPLETED}: in-world game time and wall-clock real time. */
    public record Finished(long time, long realTime) {
        /**
         * The real-time value is stored under the JSON key "real", not "realTime". Renaming it
         * would break saved data.
         */
        public static final Codec<Finished> CODEC = RecordCodecBuilder.create(b -> b.group(
                com.mojang.serialization.Codec.LONG.fieldOf("time").forGetter(Finished::time),
                com.mojang.serialization.Codec.LONG.fieldOf("real").forGetter(Finished::realTime)
        ).apply(b, Finished::new));
    }

    /** Constructor that defaults {@code finishedAt} to {@code Optional.empty()}. */
    public QuestProgress(QuestStatus status, Optional<String> stage, List<CompletedStage> completed,
                         Optional<String> failedAt, long started, List<Component> log) {
        // Used for quests that have not reached COMPLETED.
        this(status, stage, completed, failedAt, started, log, Optional.empty());
    }

    /**
     * One history entry: the stage id and the game time it was finished.
     */
    public record CompletedStage(String stage, long time) {
        public static final Codec<CompletedStage> CODEC = RecordCodecBuilder.create(b -> b.group(
                com.mojang.serialization.Codec.STRING.fieldOf("stage").forGetter(CompletedStage::stage),
                com.mojang.serialization.Codec.LONG.fieldOf("time").forGetter(CompletedStage::time)
        ).apply(b, CompletedStage::new));
    }

    /**
     * A missing "completed" or "log" decodes as an empty list and a missing "started" as 0.
     * MAX_LOG is not enforced while decoding.
     */
    public static final Codec<QuestProgress> CODEC = RecordCodecBuilder.create(b -> b.group(
            QuestStatus.CODEC.fieldOf("status").forGetter(QuestProgress::status),
            com.mojang.serialization.Codec.STRING.optionalFieldOf("stage").forGetter(QuestProgress::stage),
            CompletedStage.CODEC.listOf().optionalFieldOf("completed", List.of()).forGetter(QuestProgress::completed),
            com.mojang.serialization.Codec.STRING.optionalFieldOf("failed_at").forGetter(QuestProgress::failedAt),
            com.mojang.serialization.Codec.LONG.optionalFieldOf("started", 0L).forGetter(QuestProgress::started),
            ComponentSerialization.CODEC.listOf().optionalFieldOf("log", List.of()).forGetter(QuestProgress::log),
            Finished.CODEC.optionalFieldOf("finished_at").forGetter(QuestProgress::finishedAt)
    ).apply(b, QuestProgress::new));

    /**
     * Scans the whole history, so a stage counts as completed wherever it appears in the list.
     */
    public boolean hasCompleted(String stageId) {
        for (CompletedStage c : completed) {
            if (c.stage().equals(stageId)) return true;
        }
        return false;
    }

    /**
     * If a stage appears more than once, the time of its earliest entry in the list is returned.
     */
    public java.util.Optional<Long> completedAt(String stageId) {
        for (CompletedStage c : completed) {
            if (c.stage().equals(stageId)) return java.util.Optional.of(c.time());
        }
        return java.util.Optional.empty();
    }
}
