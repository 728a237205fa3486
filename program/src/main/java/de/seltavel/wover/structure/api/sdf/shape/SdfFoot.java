/*
 * Decodes a foot node around a child shape and resolves it into a BFoot evaluator tied to one
 * named terrain layer. Only "child" and "cut_y" are required, and the other numbers fall back to
 * fixed defaults. During resolve each number is reduced to a constant under a sub-context named
 * after its key. The child is resolved in the same pass, and the noise spec, when present,
 * supplies an amplitude and a source.
 */
package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.BFoot;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.Profile;
import de.seltavel.wunderlib.math.sdf.Taper;

import java.util.Optional;

/**
 * Stand it on its feet.
 */
public record SdfFoot(
        SdfNode child,
        NumberValue cutY, NumberValue r0, NumberValue spread,
        NumberValue length, Profile profile,
        Optional<NoiseSpec> noise,
        NumberValue sink,
        NumberValue maxDepth, Taper taper, String of
) implements SdfNode {
    /**
     * {@code of} defaults to "terrain"
     */
    public SdfFoot(SdfNode child, NumberValue cutY, NumberValue r0, NumberValue spread,
                   NumberValue length, Profile profile, Optional<NoiseSpec> noise,
                   NumberValue sink, NumberValue maxDepth, Taper taper) {
        // Matches the codec default for "of", so code-built and decoded nodes agree when no
        // terrain is named.
        this(child, cutY, r0, spread, length, profile, noise, sink, maxDepth, taper, "terrain");
    }

    /**
     * Defaults: r0 and spread 0, length 6, linear profile, sink 1, max_depth 24 and the default
     * taper; noise stays empty when absent.
     */
    static final MapCodec<SdfFoot> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            SdfNode.CODEC.fieldOf("child").forGetter(SdfFoot::child),
            NumberValue.CODEC.fieldOf("cut_y").forGetter(SdfFoot::cutY),
            NumberValue.CODEC.optionalFieldOf("r0", NumberValue.ZERO).forGetter(SdfFoot::r0),
            NumberValue.CODEC.optionalFieldOf("spread", NumberValue.ZERO).forGetter(SdfFoot::spread),
            NumberValue.CODEC.optionalFieldOf("length", new NumberValue.Constant(6.0)).forGetter(SdfFoot::length),
            Profile.CODEC.optionalFieldOf("profile", Profile.LINEAR).forGetter(SdfFoot::profile),
            NoiseSpec.CODEC.optionalFieldOf("noise").forGetter(SdfFoot::noise),
            NumberValue.CODEC.optionalFieldOf("sink", NumberValue.ONE).forGetter(SdfFoot::sink),
            NumberValue.CODEC.optionalFieldOf("max_depth", new NumberValue.Constant(24.0)).forGetter(SdfFoot::maxDepth),
            Taper.CODEC.optionalFieldOf("taper", Taper.DEFAULT).forGetter(SdfFoot::taper),
            Codec.STRING.optionalFieldOf("of", "terrain").forGetter(SdfFoot::of)
    ).apply(i, SdfFoot::new));

    @Override
    public String type() {return "foot";}

    @Override
    public BNode resolve(ResolveContext c) {
        // The index lookup runs before the ceiling test, so an unknown terrain name fails in
        // terrainIndex rather than in the check below.
        int ground = c.terrainIndex(of);
        // Ceiling terrains are refused with an exception during resolve instead of producing a
        // foot.
        if (c.terrainIsCeiling(of))
            throw new IllegalArgumentException(
                    "foot: the terrain '" + of + "' is a ceiling; a foot on a ceiling is not supported yet"
            );
        // An absent noise spec resolves to null, which becomes an amplitude of 0.0 and a null
        // source in the BFoot arguments.
        var n = noise.map(s -> s.resolve(c.sub("noise"))).orElse(null);
        // Every number must resolve to a constant; the noise amplitude and source are passed as
        // two separate arguments rather than as the spec.
        return new BFoot(
                child.resolve(c.sub("child")),
                cutY.resolveConstant(c.sub("cut_y")),
                r0.resolveConstant(c.sub("r0")), spread.resolveConstant(c.sub("spread")),
                length.resolveConstant(c.sub("length")), profile,
                n == null ? 0.0 : n.amplitude(), n == null ? null : n.source(),
                sink.resolveConstant(c.sub("sink")),
                maxDepth.resolveConstant(c.sub("max_depth")), taper,
                ground
        );
    }
}
