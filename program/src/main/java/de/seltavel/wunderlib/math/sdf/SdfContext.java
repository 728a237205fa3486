package de.seltavel.wunderlib.math.sdf;

import java.util.List;
import java.util.function.DoubleBinaryOperator;

import org.jetbrains.annotations.Nullable;

/** Context carried down the tree: the query reach, the ground sheets and whether volumes are filled. */
public record SdfContext(double reach, List<Ground> grounds, boolean filled) {

    /** One ground sheet: its height at a column, and whether that surface is a ceiling. */
    public record Ground(DoubleBinaryOperator height, boolean ceiling) {
        public static Ground floor(DoubleBinaryOperator height) {return new Ground(height, false);}
    }

    /**
     * The list is copied so that later changes to the caller's list do not reach this context;
     * List.copyOf also throws on null elements.
     */
    public SdfContext {grounds = List.copyOf(grounds);}

    /** Single-ground convenience: {@code ground == null} means no grounds, otherwise one floor. */
    public SdfContext(double reach, @Nullable DoubleBinaryOperator ground, boolean filled) {
        // A null ground becomes an empty list rather than a null entry.
        this(reach, ground == null ? List.of() : List.of(Ground.floor(ground)), filled);
    }

    /** Single-ground convenience, not filled. */
    public SdfContext(double reach, @Nullable DoubleBinaryOperator ground) {
        this(reach, ground, false);
    }

    /** The first ground's height field, or {@code null}. */
    @Nullable
    public DoubleBinaryOperator ground() {
        Ground g = ground(0);
        return g == null ? null : g.height();
    }

    /** The ground at {@code index}, or {@code null} when there are fewer. */
    @Nullable
    public Ground ground(int index) {
        // Negative or too-large indices give null rather than throwing.
        return index >= 0 && index < grounds.size() ? grounds.get(index) : null;
    }

    /** This context with the filled flag set. */
    public SdfContext asVolume() {
        // Records are immutable, so this returns a new context; the grounds list is already an
        // unmodifiable copy.
        return new SdfContext(reach, grounds, true);
    }

    /** This context with a different reach. */
    public SdfContext withReachOf(double newReach) {
        return new SdfContext(newReach, grounds, filled);
    }

    /** Infinite reach, no ground. */
    public static final SdfContext EXACT = new SdfContext(Double.POSITIVE_INFINITY, List.of(), false);

    /** Reach 8, no ground. */
    public static final SdfContext DEFAULT = new SdfContext(8.0, List.of(), false);

    public static SdfContext withReach(double reach) {
        return new SdfContext(reach, List.of(), false);
    }

    public static SdfContext withGround(double reach, DoubleBinaryOperator ground) {
        return new SdfContext(reach, ground);
    }

    public static SdfContext withGrounds(double reach, List<Ground> grounds) {
        return new SdfContext(reach, grounds, false);
    }
}
