package de.seltavel.wunderlib.math.sdf;

/** Stateless hashing for the SDF nodes: a 64-bit mixer and values derived from it. */
public final class SdfHash {
    private SdfHash() {}

    /** Scrambles every bit of {@code v} into every bit of the result (a SplitMix64 finaliser). */
    public static long mix(long v) {
        v = (v ^ (v >>> 30)) * 0xBF58476D1CE4E5B9L;
        v = (v ^ (v >>> 27)) * 0x94D049BB133111EBL;
        return v ^ (v >>> 31);
    }

    /** A hash of {@code a} and {@code b} together; the order of the two matters. */
    public static long combine(long a, long b) {
        return mix(a * 0x9E3779B97F4A7C15L + b);
    }

    /** A hash of a name: the same name always gives the same value. */
    public static long hash(String name) {
        long h = 0xCBF29CE484222325L;
        for (int i = 0; i < name.length(); i++) h = (h ^ name.charAt(i)) * 0x100000001B3L;
        return mix(h);
    }

    /** A value in {@code [0, 1)} that depends only on {@code v}. */
    public static double unit(long v) {
        return (mix(v) >>> 11) * 0x1.0p-53;
    }

    /** A value in {@code [-1, 1)} that depends only on {@code v}. */
    public static double signed(long v) {
        // The golden-ratio step keeps 0 off the mixer's fixed point; the top 53 bits become the value.
        return (mix(v + 0x9E3779B97F4A7C15L) >>> 11) * 0x1.0p-52 - 1.0;
    }
}
