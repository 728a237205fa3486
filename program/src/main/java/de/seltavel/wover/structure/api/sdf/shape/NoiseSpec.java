package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.NoiseSource;

/**
 * A noise inside a definition: its {@code kind}, what a cellular noise {@code return}s, its
 * {@code scale} in blocks and its {@code amplitude}. Each resolve seeds the noise from the scope it
 * resolves in, so two uses of one spec give two fields.
 */
public record NoiseSpec(NoiseSource.Kind kind, NoiseSource.Return returns, NumberValue scale, NumberValue amplitude) {
    public static final Codec<NoiseSpec> CODEC = codec(NumberValue.CODEC);

    /** The resolved noise: its amplitude and the seeded source. */
    public record Resolved(double amplitude, NoiseSource source) {
    }

    /** The codec with the given number codec, for use while that codec is being built. */
    public static Codec<NoiseSpec> codec(Codec<NumberValue> number) {
        return RecordCodecBuilder.create(i -> i.group(
                NoiseSource.Kind.CODEC.optionalFieldOf("kind", NoiseSource.Kind.SIMPLEX).forGetter(NoiseSpec::kind),
                NoiseSource.Return.CODEC.optionalFieldOf("return", NoiseSource.Return.F1).forGetter(NoiseSpec::returns),
                number.fieldOf("scale").forGetter(NoiseSpec::scale),
                number.optionalFieldOf("amplitude", new NumberValue.Constant(1.0)).forGetter(NoiseSpec::amplitude)
        ).apply(i, NoiseSpec::new));
    }

    public Resolved resolve(ResolveContext c) {
        double s = scale.resolveConstant(c.sub("scale"));
        double a = amplitude.resolveConstant(c.sub("amplitude"));
        return new Resolved(a, new NoiseSource(kind, returns, s, c.salted("seed")));
    }
}
