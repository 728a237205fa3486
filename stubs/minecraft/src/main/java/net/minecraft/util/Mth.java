// Stand-in for Minecraft (not served from Maven Central): small math helpers.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = PI / 180.0F;

    private Mth() {
    }

    /**
     * Calls Math.sin directly here, where Minecraft's Mth.sin and Mth.cos read from a precomputed
     * table, so results can differ slightly from the game's.
     */
    public static float sin(double value) {
        return (float) Math.sin(value);
    }

    public static float cos(double value) {
        return (float) Math.cos(value);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static long lfloor(double value) {
        return (long) Math.floor(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double frac(double value) {
        return value - lfloor(value);
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    /** Interpolates between two angles in radians the short way round. */
    public static float rotLerpRad(float delta, float start, float end) {
        float diff = end - start;
        while (diff < -PI) diff += 2 * PI;
        while (diff >= PI) diff -= 2 * PI;
        return start + delta * diff;
    }

    public static int square(int value) {
        return value * value;
    }
}
