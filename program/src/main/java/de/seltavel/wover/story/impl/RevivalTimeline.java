package de.seltavel.wover.story.impl;

import org.jetbrains.annotations.ApiStatus;

/**
 * The timeline of the revival scene.
 *
 * <p>Pure arithmetic on ticks: when the phases change, how fast the block
 * spins, how high it rises, how much it shakes and when the bursts fire.</p>
 */
@ApiStatus.Internal
public final class RevivalTimeline {

    /** End of the settle phase. */
    public static final int SETTLE = 16;
    /** The block starts to rise. */
    public static final int RISE_START = 44;
    /** The rise is complete. */
    public static final int RISE_END = 78;
    /** Tick of the vanishing. */
    public static final int VANISH = RISE_END;
    /** Ticks of the three bursts. */
    public static final int[] BURSTS = {78, 82, 86};
    /** Tick of the revival. */
    public static final int REVIVE = 86;

    /** Fade duration in ticks. */
    public static final int FADE = 20;
    /** Pause duration in ticks. */
    public static final int PAUSE = 40;
    /** Tick at which the dialog starts. */
    public static final int DIALOG = 146;

    /** How far the block travels into the air, in blocks. */
    public static final double RISE_HEIGHT = 1.25;

    /**
     * Spin speed at the start and at {@link #RISE_END}, in degrees per tick.
     */
    public static final double SPIN_START = 3;
    /**
     * Reached at RISE_END; spinSpeed stays at this value afterwards because its factor is clamped.
     */
    public static final double SPIN_END = 60;

    /** Maximum jitter amplitude, in blocks. */
    public static final double SHAKE = 0.05;

    private RevivalTimeline() {
    }

    /** The phase of the scene. */
    public enum Phase {SETTLE, SPIN, RISE, BURST}

    /**
     * Boundaries are half-open: tick 16 is already SPIN, 44 RISE, 78 and later BURST; negative
     * ticks count as SETTLE.
     */
    public static Phase phase(long tick) {
        if (tick < SETTLE) return Phase.SETTLE;
        if (tick < RISE_START) return Phase.SPIN;
        if (tick < RISE_END) return Phase.RISE;
        return Phase.BURST;
    }

    private static double clamp01(double v) {
        if (v < 0) return 0;
        return Math.min(v, 1);
    }

    /**
     * The classic smoothstep, 3x^2 - 2x^3, on the input clamped to 0..1.
     */
    public static double smooth(double x) {
        double c = clamp01(x);
        // Slope is zero at both ends, so motion eases in and out. Example: smooth(0.5) = 0.25 * 2
        // = 0.5.
        return c * c * (3 - 2 * c);
    }

    /**
     * Spin speed at this tick, degrees per tick. Grows quadratically from
     * {@link #SPIN_START} to {@link #SPIN_END} at {@link #RISE_END}.
     */
    public static double spinSpeed(double tick) {
        // Example: tick 39 gives f = 0.5 and 3 + 57 * 0.25 = 17.25 degrees per tick.
        double f = clamp01(tick / RISE_END);
        return SPIN_START + (SPIN_END - SPIN_START) * f * f;
    }

    /**
     * Accumulated spin up to this tick. A closed form instead of a sum, so the
     * result does not depend on render frames.
     */
    public static double spinAngle(double tick) {
        // Integral of spinSpeed, clamped to 0..RISE_END.
        double t = Math.max(0, Math.min(tick, RISE_END));
        // Example: at RISE_END, 3 * 78 + 57 * 78 / 3 = 234 + 1482 = 1716 degrees.
        return SPIN_START * t + (SPIN_END - SPIN_START) * t * t * t / (3.0 * RISE_END * RISE_END);
    }

    /** Lift height at this tick, 0..{@link #RISE_HEIGHT}. */
    public static double height(double tick) {
        // 0 up to tick 44, 1.25 from tick 78 on; tick 61 gives 0.625.
        return RISE_HEIGHT * smooth((tick - RISE_START) / (RISE_END - RISE_START));
    }

    /** Jitter amplitude at this tick, rising from the settle phase up to the vanishing. */
    public static double shake(double tick) {
        // Full SHAKE from tick 78 on; tick 47 gives half, 0.025.
        return SHAKE * smooth((tick - SETTLE) / (VANISH - SETTLE));
    }

    /**
     * Jitter offset for this tick, built from products of oscillations with
     * unrelated frequencies. In blocks, each component within
     * {@code [-shake, shake]}.
     */
    public static double[] jitter(double tick) {
        // Each sine and cosine product stays within 1, so x and z stay within amp and y within amp
        // / 2.
        double amp = shake(tick);
        return new double[]{
                amp * Math.sin(tick * 5.1) * Math.cos(tick * 1.7),
                amp * 0.5 * Math.sin(tick * 6.7),
                amp * Math.cos(tick * 4.3) * Math.sin(tick * 2.1)
        };
    }

    /** The index of the burst belonging to this tick, or -1. */
    public static int burstAt(long tick) {
        for (int i = 0; i < BURSTS.length; i++) {
            // Only exact ticks match. Tick 78 is also VANISH and tick 86 is also REVIVE.
            if (BURSTS[i] == tick) return i;
        }
        return -1;
    }

    /** Sound pitch, rising from 0.6 to 1.8 until {@link #VANISH}. */
    public static float pitch(long tick) {
        // Example: tick 39 gives 0.6 + 1.2 * 0.5 = 1.2; from tick 78 on it stays 1.8.
        return (float) (0.6 + 1.2 * clamp01(tick / (double) VANISH));
    }

    /** How many glyphs are shown: none before {@link #SETTLE}, then one up to five at {@link #VANISH}. */
    public static int glyphs(long tick) {
        if (tick < SETTLE) return 0;
        // The cast truncates, so five appears only at VANISH. Example: tick 47 gives 1 + (int) 2.0
        // = 3.
        return 1 + (int) (4 * clamp01((tick - SETTLE) / (double) (VANISH - SETTLE)));
    }
}
