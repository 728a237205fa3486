/*
 * Maps a fill fraction through one of six curve shapes to a thickness fraction in [0,1], with an
 * optional noise term added before the final clamp. The Curve map codec reads a "type" string,
 * rejects unknown names, then decodes that shape's own fields from the same object. Spline does
 * its tangent work once in the constructor, so at() only needs a binary search and one cubic
 * evaluation.
 */
package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a fill fraction {@code t in [0,1]} to a target thickness fraction {@code [0,1]}, optionally
 * with noise breaking the result up.
 */
public record Profile(Curve curve, double noiseAmplitude) {

    /**
     * The curve fields sit flat beside "noise", for example type "power", exponent 0.7 and noise
     * 0.1 all in one object.
     */
    public static final Codec<Profile> CODEC = RecordCodecBuilder.create(i -> i.group(
            Curve.MAP_CODEC.forGetter(Profile::curve),
            Codec.DOUBLE.optionalFieldOf("noise", 0.0).forGetter(Profile::noiseAmplitude)
    ).apply(i, Profile::new));

    /** Identity: no taper. */
    public static final Profile LINEAR = new Profile(new Linear(), 0.0);

    public double eval(double t) {
        // t is clamped before the curve, so every curve only sees [0,1]. The result is clamped
        // again because a spline, SineLinear or Power with a negative exponent can leave that
        // range; pow(0, -1) is infinity, which becomes 1.
        return clamp01(curve.at(clamp01(t)));
    }

    /** {@code noise} is scaled by {@link #noiseAmplitude} and added before clamping. */
    public double eval(double t, double noise) {
        // Example: a curve value of 0.97 with amplitude 0.1 and noise 0.5 gives 0.97 + 0.05 =
        // 1.02, which clamps to 1.
        return clamp01(curve.at(clamp01(t)) + noiseAmplitude * noise);
    }

    private static double clamp01(double v) {
        // A NaN input fails this test and passes through Math.min unchanged.
        if (v < 0) return 0;
        return Math.min(v, 1);
    }

    public sealed interface Curve permits Linear, Power, Exp, Log, SineLinear, Spline {
        /** Dispatches on {@code type}; unknown types are rejected. */
        MapCodec<Curve> MAP_CODEC = Codec.STRING.validate(t -> switch (t) {
                    // Validation runs before the dispatch, so a bad type yields a named error
                    // instead of falling into the default branch below.
                    case "linear", "power", "exp", "log", "sine_linear", "spline" -> DataResult.success(t);
                    default -> DataResult.<String>error(() -> "Unknown profile type '" + t + "'");
                })
                .dispatchMap("type", Curve::type, t -> switch (t) {
                    case "linear" -> Linear.MAP;
                    case "power" -> Power.MAP;
                    case "exp" -> Exp.MAP;
                    case "log" -> Log.MAP;
                    case "sine_linear" -> SineLinear.MAP;
                    // Only "spline" reaches this branch, because every other unknown string was
                    // already rejected above.
                    default -> Spline.MAP;
                });

        String type();

        double at(double t);
    }

    /** The identity curve. */
    public record Linear() implements Curve {
        static final MapCodec<Linear> MAP = MapCodec.unit(Linear::new);

        @Override
        public String type() {return "linear";}

        @Override
        public double at(double t) {return t;}
    }

    /**
     * {@code t^p}: above one it holds back and swells at the very end; below one it rounds off
     * toward the ceiling.
     */
    public record Power(double exponent) implements Curve {
        static final MapCodec<Power> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.DOUBLE.fieldOf("exponent").forGetter(Power::exponent)
        ).apply(i, Power::new));

        @Override
        public String type() {return "power";}

        @Override
        public double at(double t) {return StrictMath.pow(t, exponent);}
    }

    /** Normalized exponential: slow start, fast finish for a positive rate. */
    public record Exp(double rate) implements Curve {
        static final MapCodec<Exp> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.DOUBLE.fieldOf("rate").forGetter(Exp::rate)
        ).apply(i, Exp::new));

        @Override
        public String type() {return "exp";}

        @Override
        public double at(double t) {
            // As rate nears zero the denominator exp(rate) - 1 nears zero, and the curve tends to
            // the identity, so the identity is returned. Example: rate 2 at t 0.5 gives (e - 1) /
            // (e^2 - 1) ≈ 1.718 / 6.389 ≈ 0.269.
            if (Math.abs(rate) < 1e-9) return t;
            return (StrictMath.exp(rate * t) - 1) / (StrictMath.exp(rate) - 1);
        }
    }

    /** Normalized logarithm: fast start, flattening finish for a positive rate. */
    public record Log(double rate) implements Curve {
        static final MapCodec<Log> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.DOUBLE.validate(r -> r > -1 ? DataResult.success(r) : DataResult.<Double>error(() ->
                        "log rate must be > -1")).fieldOf("rate").forGetter(Log::rate)
        ).apply(i, Log::new));

        @Override
        public String type() {return "log";}

        @Override
        public double at(double t) {
            if (Math.abs(rate) < 1e-9) return t;
            // Example: rate 3 at t 0.5 gives log 2.5 / log 4 ≈ 0.916 / 1.386 ≈ 0.661.
            return StrictMath.log(1 + rate * t) / StrictMath.log(1 + rate);
        }
    }

    /** A linear ramp with a periodic swell layered on - bulges and pinches along the length. */
    public record SineLinear(double amplitude, double waves) implements Curve {
        static final MapCodec<SineLinear> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.DOUBLE.optionalFieldOf("amplitude", 0.1).forGetter(SineLinear::amplitude),
                Codec.DOUBLE.optionalFieldOf("waves", 2.0).forGetter(SineLinear::waves)
        ).apply(i, SineLinear::new));

        @Override
        public String type() {return "sine_linear";}

        @Override
        public double at(double t) {
            // The swell scales with t, so it vanishes at t = 0. It also vanishes wherever
            // 2*waves*t is an integer. Example with the defaults: t 0.625 gives sin(2.5π) = 1, so
            // 0.625 + 0.0625 = 0.6875.
            return t + amplitude * t * StrictMath.sin(2.0 * Math.PI * waves * t);
        }
    }

    /**
     * A monotone cubic Hermite spline through {@code [t, value]} points; outside the first and last
     * position it holds the end values.
     */
    public static final class Spline implements Curve {
        static final MapCodec<Spline> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.DOUBLE.listOf().listOf().comapFlatMap(Spline::fromLists, Spline::toLists)
                        .fieldOf("points").forGetter(s -> s)
        ).apply(i, s -> s));

        /** Point positions, strictly increasing, length >= 2. */
        private final double[] xs;
        /** Point values. */
        private final double[] ys;
        /** Hermite tangent at each point. */
        private final double[] slope;

        public Spline(double[] xs, double[] ys) {
            if (xs.length < 2 || xs.length != ys.length)
                throw new IllegalArgumentException("A spline needs at least two points");
            for (int i = 1; i < xs.length; i++)
                if (!(xs[i] > xs[i - 1])) throw new IllegalArgumentException("Spline positions must increase strictly");
            // Copies keep later edits to the caller's arrays from breaking the increasing order or
            // the precomputed tangents.
            this.xs = xs.clone();
            this.ys = ys.clone();
            int n = xs.length;
            double[] delta = new double[n - 1];
            // delta[i] is the secant slope of segment i.
            for (int i = 0; i < n - 1; i++) delta[i] = (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]);
            slope = new double[n];
            // The end tangents are one-sided and take the adjacent segment's secant.
            slope[0] = delta[0];
            slope[n - 1] = delta[n - 2];
            // Interior tangents average the neighbouring secants, and are flat at local extrema.
            for (int i = 1; i < n - 1; i++)
                slope[i] = delta[i - 1] * delta[i] <= 0.0 ? 0.0 : (delta[i - 1] + delta[i]) * 0.5;
            // Fritsch-Carlson: limit the tangents so every segment stays monotone.
            for (int i = 0; i < n - 1; i++) {
                // A flat segment forces both of its end tangents to zero so it stays constant.
                // This can overwrite a tangent already limited by the previous segment, so the
                // loop order matters.
                if (delta[i] == 0.0) {
                    slope[i] = 0.0;
                    slope[i + 1] = 0.0;
                } else {
                    double a = slope[i] / delta[i];
                    double b = slope[i + 1] / delta[i];
                    double h = a * a + b * b;
                    // If (a, b) lies outside the circle of radius 3, both are scaled back onto it.
                    // Example: a = b = 3 gives h = 18 and tau ≈ 0.707, so both become ≈ 2.12 times
                    // the secant.
                    if (h > 9.0) {
                        double tau = 3.0 / StrictMath.sqrt(h);
                        slope[i] = tau * a * delta[i];
                        slope[i + 1] = tau * b * delta[i];
                    }
                }
            }
        }

        /**
         * Each point must be an exact two-number list. Constructor failures, such as
         * non-increasing positions, are turned into DataResult errors instead of escaping as
         * exceptions.
         */
        private static DataResult<Spline> fromLists(List<List<Double>> l) {
            if (l.size() < 2) return DataResult.error(() -> "A spline needs at least two points");
            double[] xs = new double[l.size()];
            double[] ys = new double[l.size()];
            for (int i = 0; i < xs.length; i++) {
                if (l.get(i).size() != 2)
                    return DataResult.error(() -> "A spline point is [t, value]");
                xs[i] = l.get(i).get(0);
                ys[i] = l.get(i).get(1);
            }
            try {
                return DataResult.success(new Spline(xs, ys));
            } catch (IllegalArgumentException e) {
                return DataResult.error(e::getMessage);
            }
        }

        /**
         * Only positions and values are written. The tangents are rebuilt when the spline is
         * decoded.
         */
        private static List<List<Double>> toLists(Spline s) {
            List<List<Double>> l = new ArrayList<>();
            for (int i = 0; i < s.xs.length; i++)
                l.add(List.of(s.xs[i], s.ys[i]));
            return l;
        }

        @Override public String type() { return "spline"; }

        @Override
        public double at(double t) {
            int n = xs.length;
            // Holding the end values here also guarantees xs[0] < t < xs[n-1] for the search
            // below.
            if (t <= xs[0]) return ys[0];
            if (t >= xs[n - 1]) return ys[n - 1];
            int lo = 0;
            int hi = n - 1;
            // The search keeps xs[lo] <= t < xs[hi]. Example: with positions 0, 0.5, 1 and t 0.7,
            // mid = 1 and 0.5 <= 0.7 give lo = 1, and the loop stops.
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (xs[mid] <= t) lo = mid; else hi = mid;
            }
            double h = xs[hi] - xs[lo];
            // s runs over [0,1) within the segment. The tangents are per unit of t, so the basis
            // below multiplies them by h.
            double s = (t - xs[lo]) / h;
            double s2 = s * s;
            double s3 = s2 * s;
            // Cubic Hermite basis: h00*ys[lo] + h10*h*slope[lo] + h01*ys[hi] + h11*h*slope[hi].
            return (2.0 * s3 - 3.0 * s2 + 1.0) * ys[lo] + (s3 - 2.0 * s2 + s) * h * slope[lo]
                    + (-2.0 * s3 + 3.0 * s2) * ys[hi] + (s3 - s2) * h * slope[hi];
        }
    }
}
