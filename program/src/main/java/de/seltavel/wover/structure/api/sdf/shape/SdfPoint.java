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
 * A point of a path: a fixed position, a point settled on the ground of a
 * terrain, a socket or an anchor.
 */
public sealed interface SdfPoint
		permits SdfPoint.At, SdfPoint.On, SdfPoint.Socket, SdfPoint.AnchorPoint {

	/** The origin of the frame. */
	public static final SdfPoint ORIGIN = new At(Vec3.ZERO);

	/**
	 * Alternatives are tried in order: a Vec3 first, then On, Socket and AnchorPoint. Input
	 * matching an earlier codec decodes as that type. The nested codecs are built on first use.
	 */
	public static final Codec<SdfPoint> CODEC = Codec.either(Vec3.CODEC,
			Codec.lazyInitialized(() -> Codec.either(
					On.CODEC,
					Codec.either(
							Socket.CODEC,
							AnchorPoint.CODEC
					)
			))
	).xmap(
			e -> e.map(
					At::new,
					o -> o.map(
							on -> (SdfPoint) on,
							r -> r.map(
									s -> (SdfPoint) s,
									a -> (SdfPoint) a
							)
					)
			),
			p -> switch (p) {
				// Encoding nests the Eithers the same way the decoder reads them.
				case At a -> Either.left(a.position());
				case On o -> Either.right(Either.left(o));
				case Socket s -> Either.right(Either.right(Either.left(s)));
				case AnchorPoint a -> Either.right(Either.right(Either.right(a)));
			}
	);

	/** A fixed position. */
	public record At(Vec3 position) implements SdfPoint {
	}

	/**
	 * A point on the ground of the terrain {@code on}, below it when the terrain
	 * is a ceiling. {@code at} picks the column in the local frame (else the
	 * reference point's column is used), {@code spread} draws a horizontal
	 * distance at a random angle, {@code offset} moves the point off the ground;
	 * up to {@code tries} draws are made.
	 */
	public record On(String on, Optional<List<NumberValue>> at, NumberValue spread,
					 NumberValue offset, int tries) implements SdfPoint {

		/**
		 * Between 1 and 16 draws, 4 by default.
		 */
		static final Codec<On> CODEC = RecordCodecBuilder.<On>create(i -> i.group(
				Codec.STRING.fieldOf("on").forGetter(On::on),
				NumberValue.CODEC.listOf().optionalFieldOf("at").forGetter(On::at),
				NumberValue.CODEC.optionalFieldOf("spread", NumberValue.ZERO).forGetter(On::spread),
				NumberValue.CODEC.optionalFieldOf("offset", NumberValue.ZERO).forGetter(On::offset),
				Codec.intRange(1, 16).optionalFieldOf("tries", 4).forGetter(On::tries)
		).apply(i, On::new))
				.validate(o -> o.on().isEmpty()
							   ? DataResult.error(() -> "point: \"on\" is empty")
							   : o.at().isPresent() && o.at().get().size() != 2
								 ? DataResult.error(() -> "point: \"at\" is a column [x, z]")
								 : DataResult.success(o));

		/** Settles the point on the ground of the terrain {@code on}. */
		double[] resolve(PathContext pc, ResolveContext fc, double[] reference) {
			Affine frame = pc.knownFrame("a point on a terrain");
			ResolveContext node = pc.node();
			TerrainSampler sampler = node.terrain(on);
			if (sampler == null) throw new IllegalArgumentException(
					"path: the point on the terrain '" + on
							+ "' needs the ground (a wover:sdf structure)");
			boolean ceiling = node.terrainIsCeiling(on);

			double[] s = pc.toStructure(reference);
			// The column from "at" replaces the reference point's column, and the reference
			// supplies only the height.
			if (at.isPresent()) {
				ResolveContext ac = fc.sub("at");
				double ax = at.get().get(0).resolveConstant(ac.sub("x"));
				double az = at.get().get(1).resolveConstant(ac.sub("z"));
				// The height of the column is taken from the reference point,
				// in the local frame when the path is grounded.
				double[] ref = pc.grounded() ? local(frame, s) : reference;
				s = new double[]{frame.applyX(ax, ref[1], az), frame.applyY(ax, ref[1], az),
								 frame.applyZ(ax, ref[1], az)};
			}
			// Spread scales with the frame's horizontal scale and offset with its vertical scale.
			double sh = PathContext.horizontalScale(frame);
			double sy = PathContext.cleanFactor(Math.abs(frame.m11()));
			double off = offset.resolveConstant(fc.sub("offset")) * sy;

			for (int k = 0; k < tries; k++) {
				ResolveContext tc = fc.sub("spread").sub(k);
				double distance = spread.resolveConstant(tc);
				// The negated test also rejects a NaN spread.
				if (!(distance >= 0)) throw new IllegalArgumentException(
						"path: the spread of a point must not be negative");
				double x = s[0], z = s[2];
				if (distance != 0) {
					// The point counts as random only when a nonzero spread actually draws an
					// angle.
					tc.markRandom();
					// The angle is hashed from the try's own context, so each try k gets a fixed,
					// repeatable angle.
					double angle = 2 * Math.PI * SdfHash.unit(tc.salted("angle"));
					x += distance * sh * StrictMath.cos(angle);
					z += distance * sh * StrictMath.sin(angle);
				}
				double h = sampler.height(x, z);
				// A NaN height means the column has no ground, so the next try samples elsewhere.
				if (!Double.isNaN(h)) {
					return pc.fromStructure(new double[]{
							x, h + (ceiling ? -off : off), z});
				}
				// With zero spread every try samples the same column, so further tries cannot
				// succeed.
				if (distance == 0) break;
			}
			// Thrown once every try has found no ground.
			throw new SdfNoRoom("path: no ground of the terrain '" + on + "' for a point");
		}

		/** Maps a structure point into the local coordinates of {@code frame}. */
		private static double[] local(Affine frame, double[] s) {
			Affine inv = frame.inverse().snapExact();
			return new double[]{inv.applyX(s[0], s[1], s[2]), inv.applyY(s[0], s[1], s[2]),
								inv.applyZ(s[0], s[1], s[2])};
		}
	}

	/** A point at a named socket. */
	public record Socket(String socket) implements SdfPoint {

		static final Codec<Socket> CODEC = RecordCodecBuilder.<Socket>create(i -> i.group(
				Codec.STRING.fieldOf("socket").forGetter(Socket::socket)
		).apply(i, Socket::new))
				.validate(s -> s.socket().isEmpty()
							   ? DataResult.error(() -> "point: \"socket\" is empty")
							   : DataResult.success(s));
	}

	/**
	 * A point at a named anchor, chosen by {@code pick}.
	 */
	public record AnchorPoint(String anchor, SdfSocket.Pick pick) implements SdfPoint {

		static final Codec<AnchorPoint> CODEC = RecordCodecBuilder.<AnchorPoint>create(i -> i.group(
				Codec.STRING.fieldOf("anchor").forGetter(AnchorPoint::anchor),
				SdfSocket.Pick.CODEC.optionalFieldOf("pick", SdfSocket.Pick.FIRST)
						.forGetter(AnchorPoint::pick)
		).apply(i, AnchorPoint::new))
				.validate(a -> a.anchor().isEmpty()
							   ? DataResult.error(() -> "point: \"anchor\" is empty")
							   : DataResult.success(a));
	}

	/** Whether the point settles on a terrain. */
	default boolean onTerrain() {
		return this instanceof On;
	}
}
