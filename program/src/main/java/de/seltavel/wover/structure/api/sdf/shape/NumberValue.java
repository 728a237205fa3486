package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.Expression;
import de.seltavel.wunderlib.math.sdf.Scalar;

import java.util.function.BiFunction;

/**
 * A number inside a definition: a single fixed number, an {@linkplain Expression expression},
 * a random number ({@code uniform}) or a noise field ({@code field}). Each value resolves
 * against a {@link ResolveContext} at {@link #resolve resolve} time.
 *
 * <p>Spellings:
 * <ul>
 *     <li>a plain JSON number: {@code 2.1};</li>
 *     <li>an expression string;</li>
 *     <li>an object with a {@code type} of {@code uniform} ({@code min}, {@code max}, optional
 *         {@code integer}) or {@code field} ({@code base}, {@code noise}).</li>
 * </ul>
 */
public sealed interface NumberValue {

    /** The codec: a plain number, an expression, or a {@code uniform} / {@code field} object. */
    Codec<NumberValue> CODEC = Codec.recursive("NumberValue", self -> {
        MapCodec<Uniform> uniform = RecordCodecBuilder.mapCodec(i -> i.group(
                self.fieldOf("min").forGetter(Uniform::min),
                self.fieldOf("max").forGetter(Uniform::max),
                Codec.BOOL.optionalFieldOf("integer", false).forGetter(Uniform::integer)
        ).apply(i, Uniform::new));

        MapCodec<Field> field = RecordCodecBuilder.mapCodec(i -> i.group(
                self.fieldOf("base").forGetter(Field::base),
                NoiseSpec.codec(self).fieldOf("noise").forGetter(Field::noise)
        ).apply(i, (BiFunction<NumberValue, NoiseSpec, Field>) Field::new));

        // objects are dispatched on their "type" key
        Codec<NumberValue> object = Codec.STRING.validate(t -> t.equals("uniform") || t.equals("field")
                                ? DataResult.success(t)
                                : DataResult.error(() -> "Unknown number provider '" + t + "' (uniform or field)"))
                .<NumberValue>dispatchMap("type",
                        v -> v instanceof Uniform ? "uniform" : "field",
                        t -> t.equals("uniform") ? uniform : field)
                .codec();

        // A plain number is tried first, then an expression string, then a typed object. Encoding
        // mirrors this, so a Constant is written back as a bare number and an Expr as its source
        // expression.
        return Codec.either(Codec.DOUBLE, Codec.either(Expression.CODEC, object)).<NumberValue>xmap(
                e -> e.<NumberValue>map(
                        Constant::new,
                        r -> r.<NumberValue>map(Expr::new, o -> o)),
                v -> switch (v) {
                    case Constant c -> Either.left(c.value());
                    case Expr x -> Either.right(Either.left(x.expression()));
                    // The interface is sealed, so only Uniform or Field reach this branch. They
                    // are written as objects whose "type" comes from the dispatch below.
                    default -> Either.right(Either.right(v));
                });
    });

    Constant ZERO = new Constant(0.0);
    Constant ONE = new Constant(1.0);

    /** A constant number. */
    static Constant constant(double value) {
        return new Constant(value);
    }

    /** Resolves the number against the given context. */
    Scalar resolve(ResolveContext ctx);

    /**
     * Resolves the value to a plain number; a value that resolves to a noise field is rejected.
     */
    default double resolveConstant(ResolveContext ctx) {
        Scalar s = resolve(ctx);
        // Only constants pass. A Field whose amplitude is zero already resolves to a Const, so it
        // is accepted as well.
        if (s instanceof Scalar.Const c) return c.value();
        throw new IllegalArgumentException("A noise field is not allowed here, use a constant, an expression or uniform");
    }

    /** A fixed number, like {@code 2.1}. */
    record Constant(double value) implements NumberValue {
        @Override
        public Scalar resolve(ResolveContext ctx) {
            return new Scalar.Const(value);
        }
    }

    /**
     * A parsed {@link Expression}, evaluated against the context; the result must be a finite number.
     */
    record Expr(Expression expression) implements NumberValue {
        /** Parses the source into an expression. */
        public static Expr of(String source) {
            return new Expr(Expression.parse(source));
        }

        @Override
        public Scalar resolve(ResolveContext ctx) {
            double v = expression.eval(ctx);
            // Expressions such as a division by zero give NaN or infinity, and these fail here
            // instead of spreading into geometry.
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                throw new IllegalArgumentException("The expression '" + expression.source()
                                + "' is not a finite number");
            }
            return new Scalar.Const(v);
        }
    }

    /**
     * A uniform random number between {@code min} and {@code max}, drawn from the context's
     * {@code "uniform"} random; {@code "integer": true} draws the whole numbers {@code min}..{@code max}.
     */
    record Uniform(
            NumberValue min,
            NumberValue max,
            boolean integer
    ) implements NumberValue {
        @Override
        public Scalar resolve(ResolveContext ctx) {
            // Each bound resolves in its own sub-context and must be constant. min equal to max is
            // allowed and yields that value.
            double lo = min.resolveConstant(ctx.sub("min"));
            double hi = max.resolveConstant(ctx.sub("max"));
            if (hi < lo) throw new IllegalArgumentException("uniform: max " + hi + " is below min " + lo);

            double u = ctx.random("uniform");
            if (integer) {
                double a = Math.ceil(lo);
                double b = Math.floor(hi);
                // Example: lo 1.2 and hi 1.8 give a=2 and b=1, which leaves no whole number.
                if (b < a) {
                    throw new IllegalArgumentException("uniform: no whole number between " + lo + " and " + hi);
                }
                //clamp in case the draw lands one past b
                return new Scalar.Const(Math.min(b, a + Math.floor(u * (b - a + 1.0))));
            }
            // Example: lo 2, hi 6 and a draw of 0.25 give 3.
            return new Scalar.Const(lo + u * (hi - lo));
        }
    }

    /** A field: a base number plus noise. */
    record Field(
            NumberValue base,
            NoiseSpec noise
    ) implements NumberValue {
        @Override
        public Scalar resolve(ResolveContext ctx) {
            double b = base.resolveConstant(ctx.sub("base"));
            NoiseSpec.Resolved info = noise.resolve(ctx.sub("noise"));
            //a zero amplitude is just the base
            if (info.amplitude() == 0) return new Scalar.Const(b);
            return new Scalar.Field(b, info.amplitude(), info.source());
        }
    }
}
