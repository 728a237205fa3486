package de.seltavel.wover.block.api.fear;

/**
 * How a mob reacts to the nearest feared blocks: terrifying blocks within {@link #TERRIFIED_RANGE} make it flee and
 * drop its target, afraid blocks within {@link #AFRAID_RANGE} make it walk away. A mob that reacted a moment ago keeps
 * reacting {@link #LINGER} blocks further out.
 */
public final class FearRules {
    public static final double AFRAID_RANGE = 6.0;
    public static final double TERRIFIED_RANGE = 10.0;
    public static final double LINGER = 2.0;

    /** A reaction: its speed modifier and whether the mob forgets its target. */
    public record Reaction(double speed, boolean dropsTarget) {
        public static final Reaction NONE = new Reaction(0.0, false);
        public static final Reaction AVOID = new Reaction(1.0, false);
        public static final Reaction FLEE = new Reaction(1.4, true);
    }

    private FearRules() {
    }

    /** The reaction to feared blocks at the given squared distances ({@code Double.MAX_VALUE} when none). */
    public static Reaction react(double afraidSqr, double terrifiedSqr, boolean recentlyReacted) {
        double linger = recentlyReacted ? LINGER : 0.0;
        if (terrifiedSqr <= sqr(TERRIFIED_RANGE + linger)) return Reaction.FLEE;
        if (afraidSqr <= sqr(AFRAID_RANGE + linger)) return Reaction.AVOID;
        return Reaction.NONE;
    }

    private static double sqr(double d) {
        return d * d;
    }
}
