package de.seltavel.wunderlib.math.sdf;

/**
 * Query position plus the distance answer and what the nearest part reported: its identity
 * ({@link #role}, {@link #instance}, {@link #index}), its local coordinates, the flow descriptor
 * ({@link #depth}, {@link #pathT}, {@link #axis}, {@link #slopeDir}, {@link #level}) and the
 * containing room ({@link #roomId}, {@link #roomType}, {@link #roomHeight}).
 */
public final class SdfHit {

    /**
     * This is finite, so the difference of two far answers is 0 rather than NaN.
     */
    public static final double FAR = 1.0E30;

    public final SdfContext ctx;
    public double wx;
    public double wy;
    public double wz;
    public double d;

    /** The nearest part's role; -1 when unknown. */
    public int role = -1;
    /** The leaf instance the nearest part came from; 0 when unknown. */
    public int instance;
    /** The part's ordinal within the instance; -1 when unknown. */
    public int index = -1;

    /** The query position in the nearest part's local frame. */
    public double lx;
    public double ly;
    public double lz;

    /** Distance below the local surface. */
    public double depth;
    /** Position along the path. */
    public double pathT;
    /** Axis of the run, one of {0,1,2}. */
    public int axis = 1;
    /** Slope direction: -1, 0 or +1. */
    public int slopeDir = -1;
    /** Hierarchy level. */
    public int level = 0;
    /** Identity of the containing room; -1 when unnamed. */
    public int roomId = -1;
    /** Class of the containing room; -1 when unknown. */
    public int roomType = -1;
    /** Floor height of the containing room. */
    public double roomHeight = 0.0;

    // Scratch hits handed out by withReach and acquire, allocated lazily.
    private SdfHit widened;
    /**
     * NaN never equals any reach.
     */
    private double widenedReach = Double.NaN;
    private SdfHit[] pool = new SdfHit[0];
    private int top;

    // The reference flag, shared with every scratch this hit hands out.
    private boolean reference;

    public SdfHit(SdfContext ctx) {
        this.ctx = ctx;
    }

    /** A hit with the {@link SdfContext#EXACT} context. */
    public SdfHit() {
        this(SdfContext.EXACT);
    }

    /** Sets the reference flag on this hit and on every scratch it already holds. */
    public SdfHit reference(boolean reference) {
        this.reference = reference;
        // Scratches made later copy the flag when they are created.
        if (widened != null) widened.reference(reference);
        for (SdfHit h : pool) h.reference(reference);
        return this;
    }

    public boolean isReference() {
        return reference;
    }

    /** Moves the query point and leaves the answer alone. */
    public SdfHit at(double x, double y, double z) {
        wx = x;
        wy = y;
        wz = z;
        return this;
    }

    /** Resets slope, level and the containing room to their defaults. */
    public void resetSemantics() {
        slopeDir = -1;
        level = 0;
        roomId = -1;
        roomType = -1;
        roomHeight = 0;
    }

    /** Writes the far/empty answer: {@link #FAR} distance and every descriptor at its default. */
    public void setFar() {
        // Position and context are left as they are.
        d = FAR;
        role = -1;
        instance = 0;
        index = -1;
        lz = 0;
        ly = 0;
        lx = 0;
        depth = 0;
        pathT = 0;
        axis = 1;
        resetSemantics();
    }

    /** Copies the whole answer from another hit; position and context stay untouched. */
    public void copyResult(SdfHit o) {
        d = o.d;
        role = o.role;
        instance = o.instance;
        index = o.index;
        lx = o.lx;
        ly = o.ly;
        lz = o.lz;
        depth = o.depth;
        pathT = o.pathT;
        axis = o.axis;
        slopeDir = o.slopeDir;
        level = o.level;
        roomId = o.roomId;
        roomType = o.roomType;
        roomHeight = o.roomHeight;
    }

    /** This hit when its reach already covers {@code reach}, otherwise a cached scratch with that
     * reach at the same position. */
    public SdfHit withReach(double reach) {
        // The caller may get this same object back, not a separate scratch.
        if (ctx.reach() >= reach) return this;
        // A different reach replaces the cached scratch, so alternating between two reaches
        // allocates every time.
        if (widened == null || widenedReach != reach) {
            widened = new SdfHit(ctx.withReachOf(reach));
            widened.reference = reference;
            widenedReach = reach;
        }
        // Only the position is copied; the scratch keeps whatever answer it last held.
        widened.wx = wx;
        widened.wy = wy;
        widened.wz = wz;
        return widened;
    }

    /** A pooled scratch at this hit's position, sharing its context and reference flag. Every
     * acquire must pair with {@link #release}. */
    public SdfHit acquire() {
        // The pool doubles from 4, keeping existing scratches, so ones already handed out stay
        // valid.
        if (top == pool.length) {
            SdfHit[] bigger = new SdfHit[Math.max(4, top * 2)];
            System.arraycopy(pool, 0, bigger, 0, top);
            for (int i = top; i < bigger.length; i++) {
                // Scratches share this hit's context, so they carry its reach and grounds.
                bigger[i] = new SdfHit(ctx);
                bigger[i].reference = reference;
            }
            pool = bigger;
        }
        // The scratch's answer fields still hold its previous result, so the caller must write
        // them or call setFar.
        SdfHit h = pool[top++];
        h.wx = wx;
        h.wy = wy;
        h.wz = wz;
        return h;
    }

    /** Returns the most recently acquired scratch to the pool. */
    public void release() {
        // Release works last-in, first-out and must be called in reverse order of acquire.
        top--;
    }
}
