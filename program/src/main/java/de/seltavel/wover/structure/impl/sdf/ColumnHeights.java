/*
 * Wraps an integer height source with a per-column memo, so each (x, z) is asked of the source
 * once. The double view floors its coordinates and turns the Integer.MIN_VALUE height into NaN.
 */
package de.seltavel.wover.structure.impl.sdf;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;

/**
 * Height lookups per {@code (x, z)} column, memoized.
 */
public final class ColumnHeights implements DoubleBinaryOperator {
    private final IntBinaryOperator source;
    private final Long2IntOpenHashMap cache = new Long2IntOpenHashMap();
    private int calls;

    public ColumnHeights(IntBinaryOperator source) {
        this.source = source;
    }

    public int height(int x, int z) {
        // x fills the high 32 bits and z the low 32; masking z keeps its sign from spilling into
        // x's half.
        var key = (long) x << 32 ^ (long) z & 0xffffffffL;
        if (cache.containsKey(key)) return cache.get(key);
        var h = source.applyAsInt(x, z);
        cache.put(key, h);
        // Counted only on a miss, so this tracks distinct columns.
        calls++;
        return h;
    }

    @Override
    public double applyAsDouble(double x, double z) {
        var h = height((int) Math.floor(x), (int) Math.floor(z));
        return h == Integer.MIN_VALUE ? Double.NaN : h;
    }

    /** Distinct columns asked so far. */
    public int sourceCalls() {
        return calls;
    }
}
