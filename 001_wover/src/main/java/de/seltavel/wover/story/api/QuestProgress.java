package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/**
 * The progress of a player in a quest.
 *
 * @param status     the status of the quest for the player
 * @param stage      the current stage, if any
 * @param completed  the completed stages with the time they were completed at
 * @param failedAt   the stage the quest failed at if any
 * @param started    the quest clock of the last start
 * @param log        the last quest events
 * @param finishedAt the time the quest was finished, if it was
 */
public record QuestProgress(
        QuestStatus status,
        Optional<String> stage,
        List<CompletedStage> completed,
        Optional<String> failedAt,
        long started,
        List<Component> log,
        Optional<Finished> finishedAt
) {
    /** The maximum quest log size. */
    public static final int MAX_LOG = 16;

    /**
     * The quest clock timestamp of when the quest was completed and the real time.
     */
    public record Finished(long time, long realTime) {
        /**
         * Uses the same "time" and "real" keys as QuestFinish.
         */
        public static final Codec<Finished> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("time").forGetter(Finished::time),
                Codec.LONG.fieldOf("real").forGetter(Finished::realTime)
        ).apply(i, Finished::new));
    }

    /**
     * Without {@code finished_at}.
     */
    public QuestProgress(QuestStatus status, Optional<String> stage, List<CompletedStage> completed, Optional<String> failedAt, long started, List<Component> log) {
        // Leaves finishedAt empty.
        this(status, stage, completed, failedAt, started, log, Optional.empty());
    }

    /**
     * The time is the quest clock value at which the stage was completed.
     */
    public record CompletedStage(String stage, long time) {
        public static final Codec<CompletedStage> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("stage").forGetter(CompletedStage::stage),
                Codec.LONG.fieldOf("time").forGetter(CompletedStage::time)
        ).apply(i, CompletedStage::new));
    }

    /**
     * {@code completed}, {@code started} and {@code log} fall back to defaults when missing.
     */
    public static final Codec<QuestProgress> CODEC = RecordCodecBuilder.create(i -> i.group(
            QuestStatus.CODEC.fieldOf("status").forGetter(QuestProgress::status),
            Codec.STRING.optionalFieldOf("stage").forGetter(QuestProgress::stage),
            CompletedStage.CODEC.listOf().optionalFieldOf("completed", List.of()).forGetter(QuestProgress::completed),
            Codec.STRING.optionalFieldOf("failed_at").forGetter(QuestProgress::failedAt),
            Codec.LONG.optionalFieldOf("started", 0L).forGetter(QuestProgress::started),
            ComponentSerialization.CODEC.listOf().optionalFieldOf("log", List.of()).forGetter(QuestProgress::log),
            Finished.CODEC.optionalFieldOf("finished_at").forGetter(QuestProgress::finishedAt)
    ).apply(i, QuestProgress::new));

    /**
     * A linear scan over the completed stages. A stage listed more than once still counts once.
     */
    public boolean hasCompleted(String stage) {
        for (CompletedStage s : completed) if (s.stage().equals(stage)) return true;
        return false;
    }

    /** The quest clock timestamp a stage was completed, if it was. */
    public Optional<Long> completedAt(String stage) {
        // If a stage appears more than once, the earliest entry in the list wins.
        for (CompletedStage s : completed) if (s.stage().equals(stage)) return Optional.of(s.time());
        return Optional.empty();
    }
}
