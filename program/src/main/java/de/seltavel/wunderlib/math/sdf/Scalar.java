package de.seltavel.wunderlib.math.sdf;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A scalar that is either a constant or rides a noise field. */
public sealed interface Scalar permits Scalar.Const, Scalar.Field {

    /**
     * A bare number decodes as Const and an object decodes as Field; encoding reverses this, so
     * constants stay plain numbers.
     */
    Codec<Scalar> CODEC = Codec.either(Codec.DOUBLE, Codec.lazyInitialized(() -> Field.CODEC)).xmap(
            e -> e.map(Const::new, f -> (Scalar) f),
            s -> s instanceof Const c ? Either.left(c.value()) : Either.right((Field) s));

    double at(SdfHit h);

    /** Lower bound of the values {@link #at} can return. */
    double min();

    /** Upper bound of the values {@link #at} can return. */
    double max();

    /** The same scalar shifted by {@code delta}; a field shifts its base. */
    default Scalar plus(double delta) {
        // Scalar permits only Const and Field, so anything that is not a Const is a Field.
        return this instanceof Const c
                ? new Const(c.value() + delta)
                : new Field(((Field) this).base() + delta, ((Field) this).amplitude(), ((Field) this).noise());
    }

    /** The largest magnitude this scalar can take. */
    default double maxAbs() {
        return Math.max(Math.abs(min()), Math.abs(max()));
    }

    record Const(double value) implements Scalar {
        @Override
        public double at(SdfHit h) {return value;}

        @Override
        public double min() {return value;}

        @Override
        public double max() {return value;}
    }

    record Field(double base, double amplitude, NoiseSource noise) implements Scalar {
        static final Codec<Field> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("base").forGetter(Field::base),
                Codec.DOUBLE.fieldOf("amplitude").forGetter(Field::amplitude),
                NoiseSource.CODEC.fieldOf("noise").forGetter(Field::noise)
        ).apply(i, Field::new));

        @Override
        public double at(SdfHit h) {
            return base + amplitude * noise.sample(h.wx, h.wy, h.wz);
        }

        @Override
        public double min() {return base - Math.abs(amplitude);}

        @Override
        public double max() {return base + Math.abs(amplitude);}
    }
}
