package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.List;
import java.util.Optional;

/**
 * A point: a fixed position, a point on the ground of a terrain, a socket or a named anchor.
 *
 * <ul>
 *   <li>[x, y, z] — a fixed position</li>
 *   <li>{on: terrain, at: [x, z], spread, offset, tries} — on the ground</li>
 *   <li>socket: "name" — at a socket</li>
 *   <li>anchor: "name", pick — at one of the anchors of that name</li>
 * </ul>
 */
public sealed interface SdfPoint permits SdfPoint.At, SdfPoint.On, SdfPoint.Socket, SdfPoint.AnchorPoint {
    SdfPoint ORIGIN = new At(Vec3.ZERO);

    /**
     * A bare [x, y, z] list is tried first, then the object forms in the order On, Socket,
     * AnchorPoint, so a map holding both "on" and "socket" decodes as On. The inner codec is built
     * lazily, so the nested records' codecs are read only on first use, not while this interface
     * is still initializing.
     */
    Codec<SdfPoint> CODEC = Codec
            .either(
                    Vec3.CODEC,
                    Codec.lazyInitialized(() -> Codec
                            .either(On.CODEC, Codec.either(Socket.CODEC, AnchorPoint.CODEC))
                    ))
            .xmap(
                    e -> e.<SdfPoint>map(
                            At::new,
                            o -> o.<SdfPoint>map(
                                    on -> on,
                                    r -> r.<SdfPoint>map(s -> s, a -> a)
                            )
                    ),
                    p -> switch (p) {
                        // Encoding must mirror the decode nesting exactly. An At is written back
                        // as its bare list.
                        case At a -> Either.left(a.position());
                        case On o -> Either.right(Either.left(o));
                        case Socket s -> Either.right(Either.right(Either.left(s)));
                        case AnchorPoint a -> Either.right(Either.right(Either.right(a)));
                    }
            );

    /**
     * A point on the ground of a terrain.
     *
     * @param on     the terrain's name
     * @param at     a column [x, z] in the frame; empty: the ground under the reference
     * @param spread how far it may land from there (blocks, scaled with the frame)
     * @param offset how far off the ground (below it on a ceiling)
     * @param tries  how often a spot with no ground is redrawn (1..16)
     */
    record On(
            String on,
            Optional<List<NumberValue>> at,
            NumberValue spread,
            NumberValue offset,
            int tries
    ) implements SdfPoint {
        /**
         * spread and offset default to zero and tries to 4, with tries limited to 1..16. A present
         * "at" must hold exactly two numbers.
         */
        static final Codec<On> CODEC = RecordCodecBuilder.<On>create(i -> i
                .group(
                        Codec.STRING.fieldOf("on").forGetter(On::on),
                        NumberValue.CODEC.listOf().optionalFieldOf("at").forGetter(On::at),
                        NumberValue.CODEC.optionalFieldOf("spread", NumberValue.ZERO).forGetter(On::spread),
                        NumberValue.CODEC.optionalFieldOf("offset", NumberValue.ZERO).forGetter(On::offset),
                        Codec.intRange(1, 16).optionalFieldOf("tries", 4).forGetter(On::tries)
                )
                .apply(i, On::new))
                .validate(o -> o.on.isEmpty()
                        ? DataResult.error(() -> "point: \"on\" is empty")
                        : o.at.isPresent() && o.at.get().size() != 2
                        ? DataResult.error(() -> "point: \"at\" is a column [x, z]")
                        : DataResult.success(o));

        /**
         * Places the point on the ground of its terrain near {@code from}; throws
         * {@link SdfNoRoom} when no try finds ground.
         */
        double[] resolve(PathContext tc, ResolveContext fc, double[] from) {
            Affine frame = tc.knownFrame("a point on a terrain");
            ResolveContext node = tc.node();
            TerrainSampler sampler = node.terrain(on);
            // A null sampler means no terrain of that name is available here.
            if (sampler == null)
                throw new IllegalArgumentException(
                        "path: the point on the terrain '" + on + "' needs the ground (a wover:sdf structure)"
                );
            // On a ceiling the offset is subtracted, so the point hangs below the surface.
            boolean ceiling = node.terrainIsCeiling(on);

            // The search runs in structure coordinates, and the hit is mapped back with
            // fromStructure.
            double[] s = tc.toStructure(from);
            if (at.isPresent()) {
                ResolveContext ac = fc.sub("at");
                double ax = at.get().get(0).resolveConstant(ac.sub("x"));
                double az = at.get().get(1).resolveConstant(ac.sub("z"));
                // Only the reference's height is used; x and z come from "at". When grounded, the
                // structure position is first taken back into the frame so that height is in frame
                // space.
                double[] ref = tc.grounded() ? local(frame, s) : from;
                s = new double[] {frame.applyX(ax, ref[1], az), frame.applyY(ax, ref[1], az), frame.applyZ(ax, ref[1], az)};
            }

            // Spread is scaled horizontally and offset vertically by |m11|. For example, offset 2
            // with a y scale of 1.5 lifts the point 3 blocks.
            double sh = PathContext.horizontalScale(frame);
            double sy = PathContext.cleanFactor(Math.abs(frame.m11()));
            double off = offset.resolveConstant(fc.sub("offset")) * sy;

            for (int k = 0; k < tries; k++) {
                // Each try resolves its spread in its own sub context k, so a redraw lands on a
                // different spot.
                ResolveContext tc2 = fc.sub("spread").sub(k);
                double distance = spread.resolveConstant(tc2);
                // Written as a negated >= so a NaN distance is rejected as well.
                if (! (distance >= 0.0))
                    throw new IllegalArgumentException("path: the spread of a point must not be negative");
                double x = s[0], z = s[2];
                // With zero distance no angle is drawn and the context is not marked random. The
                // spot is the column itself.
                if (distance != 0.0) {
                    tc2.markRandom();
                    double angle = 2.0 * Math.PI * SdfHash.unit(tc2.salted("angle"));
                    // StrictMath gives bit-identical results on every platform, so the same seed
                    // places the point in the same spot.
                    x += distance * sh * StrictMath.cos(angle);
                    z += distance * sh * StrictMath.sin(angle);
                }
                // A NaN height means there is no ground in that column.
                double h = sampler.height(x, z);
                if (! Double.isNaN(h))
                    return tc.fromStructure(
                            new double[] {x, h + (ceiling ? -off : off), z}
                    );
                // With zero spread every try would sample the same column, so one failure ends the
                // search.
                if (distance == 0.0) break;
            }
            throw new SdfNoRoom("path: no ground of the terrain '" + on + "' for a point");
        }

        private static double[] local(Affine frame, double[] s) {
            // This undoes the frame to get frame-local coordinates.
            Affine inv = frame.inverse().snapExact();
            return new double[] {
                    inv.applyX(s[0], s[1], s[2]),
                    inv.applyY(s[0], s[1], s[2]),
                    inv.applyZ(s[0], s[1], s[2])
            };
        }
    }

    /**
     * A point at one of the anchors of the given name, chosen by {@code pick}.
     */
    record AnchorPoint(String anchor, SdfSocket.Pick pick) implements SdfPoint {
        static final Codec<AnchorPoint> CODEC = RecordCodecBuilder.<AnchorPoint>create(i -> i
                .group(
                        Codec.STRING.fieldOf("anchor").forGetter(AnchorPoint::anchor),
                        SdfSocket.Pick.CODEC
                                .optionalFieldOf("pick", SdfSocket.Pick.FIRST)
                                .forGetter(AnchorPoint::pick)
                )
                .apply(i, AnchorPoint::new))
                .validate(a -> a.anchor.isEmpty()
                        ? DataResult.error(() -> "point: \"anchor\" is empty")
                        : DataResult.success(a));
    }

    /**
     * A point at a socket of the shape.
     */
    record Socket(String socket) implements SdfPoint {
        static final Codec<Socket> CODEC = RecordCodecBuilder.<Socket>create(i -> i
                .group(
                        Codec.STRING.fieldOf("socket").forGetter(Socket::socket)
                )
                .apply(i, Socket::new))
                .validate(s -> s.socket.isEmpty()
                        ? DataResult.error(() -> "point: \"socket\" is empty")
                        : DataResult.success(s));
    }

    default boolean onTerrain() {
        return this instanceof On;
    }

    /** A fixed position. */
    record At(Vec3 position) implements SdfPoint {}
}
