package de.seltavel.wover.story.impl.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.ApiStatus;

/**
 * The toast stack for relationship changes: each popup fades in, holds,
 * fades out and then expires. At most three at a time, dropped oldest
 * first. Generic in the content it carries.
 *
 * <p>Timing is per popup ({@link Timing}), so one cue can linger far
 * longer than another without a second queue.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class RelationshipPopupQueue<T> {
    public static final long LIFETIME_MS = 2200L;
    public static final long FADE_IN_MS = 150L;
    public static final long HOLD_MS = 600L;
    /** Total upward travel of a popup in pixels. */
    public static final int RISE = 30;
    public static final int ROW = 26;
    public static final int MAX_POPUPS = 3;
    public static final float MIN_ALPHA = 0.02F;

    /**
     * Lifetime and fade shape of ONE popup: how long it lives, how long it
     * stays fully opaque, how long it takes to rise, and whether the fade-out
     * is smoothed.
     */
    public record Timing(long lifetime, long hold, long riseTime, boolean smooth) {
        /**
         * DEFAULT has the same numbers as the static alpha() and rise() below, so both give the
         * same curve.
         */
        public static final Timing DEFAULT = new Timing(LIFETIME_MS, HOLD_MS, LIFETIME_MS, false);
        /** Roomy - for cues the player reads rather than glances at. */
        public static final Timing LONG = new Timing(5000L, 2800L, 5000L, false);
        /** Fast rise (then it holds in place), long plateau, slow
         * smooth fade. */
        public static final Timing STILL = new Timing(6000L, 4400L, 450L, true);

        public float alpha(long age) {
            // Ages before birth or at or after lifetime are invisible; this matches the >= test in
            // expire() and place().
            if (age < 0 || age >= this.lifetime) {
                return 0;
            }
            // The fade-in length is the shared FADE_IN_MS for every Timing. For example, age 75
            // gives 0.5.
            if (age < FADE_IN_MS) {
                return age / (float) FADE_IN_MS;
            }
            if (age < this.hold) {
                return 1;
            }
            // For example, DEFAULT at age 1400: fade = 800/1600 = 0.5, alpha 0.5. When smooth,
            // fade 0.25 becomes 0.15625 (smoothstep), so alpha is 0.84375.
            float fade = (age - this.hold) / (float) (this.lifetime - this.hold);
            return 1 - (this.smooth ? fade * fade * (3 - 2 * fade) : fade);
        }

        /** Travel for the popup's age - 0 at birth, {@value RISE} once
         * {@code riseTime} has passed, it stays there. */
        public float rise(long age) {
            // Ease-out: fast at first, slowing to RISE. For example, halfway through riseTime
            // gives 30 * 0.75 = 22.5. Past riseTime it stays at RISE.
            float t = Math.max(0, Math.min(1, age / (float) this.riseTime));
            return RISE * (1 - (1 - t) * (1 - t));
        }
    }

    public record Popup<T>(T content, long born, Timing timing) {
        public Popup(T content, long born) {
            this(content, born, Timing.DEFAULT);
        }
    }

    /**
     * A visible popup: fade alpha and the upward rise in pixels, already
     * clear of older popups' territory.
     */
    public record Placed<T>(T content, float offset, float alpha) {
    }

    private final List<Popup<T>> popups = new ArrayList<>();

    /** Fade alpha for a popup's age - 0..1 fade-in, 1 held, 1..0 fade-out. */
    public static float alpha(long age) {
        if (age < 0 || age >= LIFETIME_MS) {
            return 0;
        }
        if (age < FADE_IN_MS) {
            return age / (float) FADE_IN_MS;
        }
        if (age < HOLD_MS) {
            return 1;
        }
        return 1 - (age - HOLD_MS) / (float) (LIFETIME_MS - HOLD_MS);
    }

    /** Travel for a popup's age - 0 at birth, {@value #RISE} at death. */
    public static float rise(long age) {
        float t = Math.max(0, Math.min(1, age / (float) LIFETIME_MS));
        return RISE * (1 - (1 - t) * (1 - t));
    }

    public void add(T content, long now) {
        add(content, now, Timing.DEFAULT);
    }

    public void add(T content, long now, Timing timing) {
        this.popups.add(new Popup<>(content, now, timing));
        // The list is in insertion order, so index 0 is the oldest popup.
        while (this.popups.size() > MAX_POPUPS) {
            this.popups.remove(0);
        }
    }

    public void expire(long now) {
        this.popups.removeIf(p -> now - p.born >= p.timing.lifetime());
    }

    /** Drops the popups whose content matches. */
    public void removeIf(java.util.function.Predicate<? super T> filter) {
        popups.removeIf(p -> filter.test(p.content()));
    }

    public boolean isEmpty() {
        return this.popups.isEmpty();
    }

    public int size() {
        return this.popups.size();
    }

    public void clear() {
        this.popups.clear();
    }

    /**
     * Lays out the live popups in order: each rises on its own curve but is
     * kept at least one {@link #ROW} below the popup placed before it.
     */
    public List<Placed<T>> place(long now) {
        List<Placed<T>> placed = new ArrayList<>();
        // Negative infinity leaves the first live popup unconstrained.
        float previous = Float.NEGATIVE_INFINITY;
        for (Popup<T> popup : this.popups) {
            long age = now - popup.born;
            // Expired popups are skipped but not removed here, and they do not advance previous.
            if (age >= popup.timing.lifetime()) {
                continue;
            }
            // Offsets are negative upward. Each popup sits at least ROW below the one placed
            // before it. For example, previous -30 and a newer rise of 5 give max(-5, -4) = -4.
            float offset = Math.max(-popup.timing.rise(age), previous + ROW);
            previous = offset;
            // Each popup fades on ITS OWN curve - a long-lived cue next to a
            // routine one must not tax the whole stack with its timing.
            placed.add(new Placed<>(popup.content, offset, popup.timing.alpha(age)));
        }
        return placed;
    }
}
