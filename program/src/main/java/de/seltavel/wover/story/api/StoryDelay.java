package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

/**
 * The saved form of a delay: a chain of waits that must pass before it is due.
 * <p>
 * Tick waits move {@code due} forward. Time-of-day waits are kept in
 * {@code waiting} and count how often the day clock passes the requested time;
 * {@code due} stays at the moment the step began.
 *
 * @param due the earliest tick at which the delay may be due
 * @param waiting the active time-of-day wait, if any
 * @param rest the steps still to pass, in order
 */
public record StoryDelay(long due, Optional<TimeWait> waiting, List<Step> rest) {

    /** A Minecraft day in ticks. */
    public static final long DAY = 24000L;
    /** The most lag, in ticks, that a time-of-day sample is moved back by. */
    public static final long MAX_LAG = 20L;

    /**
     * One wait in a chain.
     *
     * @param ticks ticks to wait
     * @param time a time of day to reach, {@code 0..23999}, or {@code -1}
     * @param count how often {@code time} must be reached when it is set
     */
    public record Step(int ticks, int time, int count) {
        public static final Codec<Step> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("ticks", 0).forGetter(Step::ticks),
                Codec.intRange(-1, 23999).optionalFieldOf("time", -1).forGetter(Step::time),
                Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(Step::count)
        ).apply(i, Step::new));

        /** A step that waits this many ticks. */
        public static Step ticks(int ticks) {
            return new Step(ticks, -1, 1);
        }

        /** A step that waits {@code count} times for the next {@code time} of day. */
        public static Step at(int time, int count) {
            return new Step(0, time, count);
        }

        /** @return whether this step waits for time of day instead of ticks */
        public boolean isTimeOfDay() {
            return time >= 0;
        }
    }

    /**
     * The active time-of-day wait: {@code time} must still be reached
     * {@code remaining} more times, counted from the day time {@code since}.
     *
     * @param time the time of day to reach, {@code 0..23999}
     * @param remaining how often the time must still be reached, at least 1
     * @param since the day time this wait last counted from
     */
    public record TimeWait(int time, int remaining, long since) {
        public static final Codec<TimeWait> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 23999).fieldOf("time").forGetter(TimeWait::time),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("remaining").forGetter(TimeWait::remaining),
                Codec.LONG.fieldOf("since").forGetter(TimeWait::since)
        ).apply(i, TimeWait::new));
    }

    /** A plain delay due at the given tick, without further steps. */
    public static StoryDelay ofTicks(long due) {
        return new StoryDelay(due, Optional.empty(), List.of());
    }

    /** Starts a chain at {@code now} and moves through every wait already reached. */
    public static StoryDelay start(long now, long dayTime, List<Step> steps) {
        return new StoryDelay(now, Optional.empty(), steps).advance(now, dayTime);
    }

    /** @return whether any wait, by ticks or time of day, remains */
    public boolean hasSteps() {
        return waiting.isPresent() || !rest.isEmpty();
    }

    /**
     * @param now the current tick
     * @return whether the delay has passed
     */
    public boolean isDue(long now) {
        return !hasSteps() && due <= now;
    }

    /**
     * Moves through every wait of this chain that has already been reached.
     *
     * @param now the current tick
     * @param dayTime the current day time
     * @return the remaining delay
     */
    public StoryDelay advance(long now, long dayTime) {
        StoryDelay s = this;
        // Runs at most rest.size() + 2 passes, sized by this delay's steps; whatever is still left
        // is returned and picked up by the next call.
        for (int guard = 0; guard <= rest.size() + 1; guard++) {
            if (s.waiting.isPresent()) {
                var wait = s.waiting.get();
                // An unchanged day time can have reached nothing, so the same delay is returned.
                if (dayTime == wait.since()) return s;
                long reached = timesReached(wait.since(), dayTime, wait.time());
                if (reached < wait.remaining()) {
                    // Nothing reached while the clock moved forward keeps this delay as is; after
                    // a backward jump the wait is counted from the new day time.
                    if (reached == 0 && dayTime > wait.since()) return s;
                    return new StoryDelay(s.due, Optional.of(new TimeWait(
                            wait.time(), (int) (wait.remaining() - reached), dayTime)), s.rest);
                }
                // The wait is over: following tick steps count from now, not from when the wait
                // began.
                s = new StoryDelay(now, Optional.empty(), s.rest);
            } else if (s.due > now || s.rest.isEmpty()) {
                return s;
            } else {
                var step = s.rest.getFirst();
                var after = s.rest.subList(1, s.rest.size());
                // Tick steps add to due, not to now, so lateness does not stretch the chain: due
                // 100, now 130 and 40 ticks give due 140.
                if (step.isTimeOfDay()) {
                    // The sample is moved back by how late this step started, at most MAX_LAG ticks.
                    long lag = Math.clamp(now - s.due, 0, MAX_LAG);
                    // Example: due 100, now 105, day time 6000 samples 5995, so a time of 5998
                    // passed in those 5 ticks still counts.
                    s = new StoryDelay(s.due, Optional.of(new TimeWait(
                            step.time(), step.count(), dayTime - lag)), after);
                }
                else s = new StoryDelay(s.due + step.ticks(), Optional.empty(), after);
            }
        }
        return s;
    }

    /**
     * @param from the sampled day time
     * @param to the current day time
     * @param time the requested time of day
     * @return how often a walk around the day clock passed {@code time}
     */
    public static long timesReached(long from, long to, int time) {
        // A clock that went back is read as a forward walk of less than a day: from 23000 to 1000
        // becomes to 25000.
        if (to < from) to = from + Math.floorMod(to - from, DAY);
        // Counts day times equal to time modulo DAY in (from, to]: from 5000, to 54000, time 6000
        // counts 6000, 30000 and 54000, so 3.
        return Math.floorDiv(to - time, DAY) - Math.floorDiv(from - time, DAY);
    }

    public static final MapCodec<StoryDelay> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.fieldOf("due").forGetter(StoryDelay::due),
            TimeWait.CODEC.optionalFieldOf("waiting").forGetter(StoryDelay::waiting),
            Step.CODEC.listOf().optionalFieldOf("rest", List.of()).forGetter(StoryDelay::rest)
    ).apply(i, StoryDelay::new));
    public static final Codec<StoryDelay> CODEC = MAP_CODEC.codec();

    /** Constructs a delay, freezing {@code rest} into an immutable list. */
    public StoryDelay {
        // Also copies the subList views made by advance, so a stored delay never shares a list.
        rest = List.copyOf(rest);
    }
}
