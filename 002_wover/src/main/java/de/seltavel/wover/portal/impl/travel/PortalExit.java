package de.seltavel.wover.portal.impl.travel;

import de.seltavel.wover.portal.api.PortalScale;
import de.seltavel.wover.portal.api.link.PortalRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pure positioning for a traversal: maps where you are on the source portal's
 * mouth to where you land on the destination's, turning the view when the two
 * portals lie on different axes.
 * <p>
 * A portal is a rectangle on one of three axes. {@code A}/{@code B} are the two
 * in-plane coordinates and {@code F} is the coordinate along the normal.
 */
public final class PortalExit {
	private PortalExit() {}

	/**
	 * Position on a source portal, as fractions across each in-plane axis and a
	 * signed offset from the mouth's middle along the normal (zero for floors).
	 */
	public record Relative(double a, double b, double n) {}

	/**
	 * @param yRot the yaw to face, or {@code null} to keep the current one.
	 * @param below for floor destinations, whether the traveler is placed below
	 * the mouth instead of on top of it.
	 */
	public record Placement(Vec3 pos, int quarterTurns, @Nullable Float yRot, Vec3 velocity, boolean below) {
		@Nullable
		public Float yRot() {
			return yRot;
		}
	}

	private static double a(Direction.Axis axis, Vec3 p) {
		return axis == Direction.Axis.Z ? p.z : p.x;
	}

	private static double b(Direction.Axis axis, Vec3 p) {
		return axis == Direction.Axis.Y ? p.z : p.y;
	}

	private static double f(Direction.Axis axis, Vec3 p) {
		if (axis == Direction.Axis.X) return p.z;
		if (axis == Direction.Axis.Z) return p.x;
		return p.y;
	}

	/** Builds a position on {@code axis} from an (a,b,f) triple. */
	private static Vec3 place(Direction.Axis axis, double a, double b, double f) {
		return switch (axis) {
			case X -> new Vec3(a, b, f);
			case Y -> new Vec3(a, f, b);
			case Z -> new Vec3(f, b, a);
		};
	}

	/** Fractional position of {@code pos} across {@code source}, for re-mapping onto the destination. */
	public static Relative relative(PortalRect source, Vec3 pos, double width, double height) {
		Direction.Axis axis = source.axis();
		double extentA = source.sizeA() - width;
		// Centers run from minA + width/2 to minA + sizeA - width/2. With sizeA 3 and width 0.6,
		// extentA is 2.4, so a center at minA + 0.3 gives 0 and one at minA + 2.7 gives 1. An
		// entity at least as wide as the mouth always maps to 0.5.
		double frac = extentA > 0 ? Mth.clamp((a(axis, pos) - (source.minA() + width / 2.0)) / extentA, 0, 1) : 0.5;

		double fracB;
		double offsetF;
		if (axis == Direction.Axis.Y) {
			// a floor: both in-plane axes are horizontal, so both are measured
			// between the centers the entity's width allows.
			double extentB = source.sizeB() - width;
			fracB = extentB > 0 ? Mth.clamp((b(axis, pos) - (source.minB() + width / 2.0)) / extentB, 0, 1) : 0.5;
			offsetF = 0;
		} else {
			// a mouth: B is height above the bottom edge; the offset from the
			// mouth's middle along the normal is kept.
			double extentV = source.sizeB() - height;
			// This is measured from the bottom edge over sizeB - height. With sizeB 3 and height
			// 1.8, feet 0.6 above the bottom give 0.5. An entity too tall for the mouth maps to 0,
			// which keeps its feet on the bottom.
			fracB = extentV > 0 ? Mth.clamp((b(axis, pos) - source.minB()) / extentV, 0, 1) : 0;
			// The offset is taken from the plane block's center, f + 0.5, so standing exactly in
			// the mouth gives 0.
			offsetF = f(axis, pos) - (source.f() + 0.5);
		}
		return new Relative(frac, fracB, offsetF);
	}

	/** Quarter-turns (about the up axis) to map the source plane onto the target's; 0 when they match. */
	public static int quarterTurns(Direction.Axis source, Direction.Axis target) {
		if (source == target) return 0;
		// Only the wall-to-wall branch of place calls this, so source and target differ here only
		// as X and Z. X to Z gives 1 and Z to X gives 3, and each undoes the other.
		return source == Direction.Axis.X ? 1 : 3;
	}

	/** Rotate a horizontal direction (x,z components) by {@code turns} quarter-turns about Y. */
	public static Vec3 turn(Vec3 dir, int turns) {
		// Normalizes negative or large counts first, so -1 acts as 3. One turn sends +X to +Z.
		return switch (((turns % 4) + 4) % 4) {
			case 1 -> new Vec3(-dir.z, dir.y, dir.x);
			case 2 -> new Vec3(-dir.x, dir.y, -dir.z);
			case 3 -> new Vec3(dir.z, dir.y, -dir.x);
			default -> dir;
		};
	}

	/** How far beyond the middle of a vertical mouth a traveler from a floor portal lands. */
	public static final double FRONT_DISTANCE = 0.6;
	/** How far beyond the mouth's middle a walk-in traveler reappears. */
	public static final double IN_FRONT = 1.0;
	/** Upper bound for the speed given when leaving a floor portal through a vertical one, in blocks/tick. */
	public static final double MAX_EXIT_SPEED = 1.0;

	/**
	 * @param width  width of the traveling entity
	 * @param height height of the traveling entity
	 * @param below  for floor destinations, place the entity below the mouth
	 */
	public static Placement place(PortalRect source, PortalRect target, Relative rel,
			Vec3 inVelocity, double width, double height, boolean below) {
		PortalRect src = source;
		PortalRect dst = target;
		Direction.Axis dstAxis = dst.axis();
		boolean srcVert = src.axis() != Direction.Axis.Y;
		boolean dstVert = dstAxis != Direction.Axis.Y;

		if (srcVert && dstVert) {
			// wall → wall: map both in-plane fractions, mirror the depth offset when turned.
			int turns = quarterTurns(src.axis(), dstAxis);
			double u = dst.minA() + width / 2.0 + (dst.sizeA() - width) * rel.a();
			double v = dst.minB() + (dst.sizeB() - height) * rel.b();
			// When turned, the source normal's positive side ends up on the destination's negative
			// side for both 1 and 3 turns. Negating n keeps the traveler on the side that turn()
			// points its velocity toward.
			double f = dst.f() + 0.5 + rel.n() * (turns == 0 ? 1 : -1);
			Vec3 pos = place(dstAxis, u, v, f);
			return new Placement(pos, turns, null, turn(inVelocity, turns), false);
		}

		if (!dstVert) {
			// onto a floor: stand on top of it (or hang below it), keeping only
			// vertical motion that points away from the mouth.
			double u = dst.minA() + width / 2.0 + (dst.sizeA() - width) * rel.a();
			double v = dst.minB() + width / 2.0 + (dst.sizeB() - width) * rel.b();
			// Below puts the entity's head at the mouth block's underside. Otherwise its feet rest
			// on the block's top face.
			double y = below ? dst.f() - height : dst.f() + 1;
			// Keeps only vertical motion leading away from the mouth, so the traveler cannot move
			// straight back into it.
			double vy = below ? Math.min(inVelocity.y, 0) : Math.max(inVelocity.y, 0);
			return new Placement(new Vec3(u, y, v), 0, null, new Vec3(inVelocity.x, vy, inVelocity.z), below);
		}

		// floor → wall: step out on the destination's positive side, turning the
		// falling speed into horizontal motion along the facing.
		Direction face = dstAxis == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
		// Falling speed becomes forward speed, capped at 1 block/tick. A fall of -2.5 gives 1,
		// -0.4 gives 0.4, and rising or still gives 0.
		double v = inVelocity.y < 0 ? Mth.clamp(-inVelocity.y, 0, 1) : 0;
		double u = dst.minA() + width / 2.0 + (dst.sizeA() - width) * rel.a();
		// Feet are on the mouth's bottom row, 1.1 beyond the plane block's lower face.
		Vec3 pos = place(dstAxis, u, dst.minB(), dst.f() + 0.5 + FRONT_DISTANCE);
		return new Placement(pos, 0, face.toYRot(), new Vec3(face.getStepX() * v, 0, face.getStepZ() * v), false);
	}

	/** Floor directions ordered by how directly they face {@code ahead}. */
	public static Direction[] floorSides(double aheadX, double aheadZ) {
		Direction[] dirs = {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};
		// Sorts by descending dot product with ahead. The object sort is stable, so ties keep
		// EAST, WEST, SOUTH, NORTH order. For ahead (0,1) the result is SOUTH, EAST, WEST, NORTH.
		Arrays.sort(dirs, (p, q) -> Double.compare(
				aheadX * q.getStepX() + aheadZ * q.getStepZ(),
				aheadX * p.getStepX() + aheadZ * p.getStepZ()));
		return dirs;
	}

	/** A waiting spot just off the floor mouth, on the requested side (1.5 blocks out). */
	public static double[] besideFloor(PortalRect mouth, Direction side, double posX, double posZ) {
		return besideFloor(mouth, side, posX, posZ, 1.5);
	}

	/** A waiting spot just off the floor mouth, on the requested side, at the given distance. */
	public static double[] besideFloor(PortalRect mouth, Direction side, double posX, double posZ, double dist) {
		// The spot along the edge stays at least 0.3 inside each corner of the mouth.
		double u = Mth.clamp(posX, mouth.minA() + 0.3, mouth.minA() + mouth.sizeA() - 0.3);
		double v = Mth.clamp(posZ, mouth.minB() + 0.3, mouth.minB() + mouth.sizeB() - 0.3);
		return switch (side) {
			case EAST -> new double[] {mouth.minA() + mouth.sizeA() + dist, v};
			case WEST -> new double[] {mouth.minA() - dist, v};
			case SOUTH -> new double[] {u, mouth.minB() + mouth.sizeB() + dist};
			default -> new double[] {u, mouth.minB() - dist};
		};
	}

	public static float yawTowards(double fromX, double fromZ, double toX, double toZ) {
		// Yaw 0 faces +Z while atan2 measures from +X, hence the -90. A target straight toward +Z
		// gives 90 - 90 = 0.
		return (float) (Mth.atan2(toZ - fromZ, toX - fromX) * (180.0 / Math.PI)) - 90.0f;
	}

	/**
	 * Where a traveler reappears next to a destination mouth: candidate spots
	 * ordered by the approach direction, the first one {@code ok} accepts, or
	 * the first candidate when none is accepted.
	 */
	public static Vec3 inFront(PortalRect dst, Vec3 relPos, double aheadX, double aheadZ, Predicate<Vec3> ok) {
		List<Vec3> candidates = new ArrayList<>();
		if (dst.axis() == Direction.Axis.Y) {
			for (Direction side : floorSides(aheadX, aheadZ)) {
				double[] xz = besideFloor(dst, side, relPos.x, relPos.z);
				candidates.add(new Vec3(xz[0], dst.f() + 1, xz[1]));
			}
		} else {
			// mouth: the side the traveler already stands on, or else the side
			// opposite to the travel direction, then the other side.
			boolean alongX = dst.axis() == Direction.Axis.Z;
			double coord = dst.f() + 0.5;
			double along = alongX ? relPos.x : relPos.z;
			double ahead = alongX ? aheadX : aheadZ;
			// Within 0.05 of the plane the traveler counts as standing in it, and the travel
			// direction decides instead.
			double sideOfApproach = Math.abs(along - coord) > 0.05 ? (along > coord ? 1 : -1)
					: (ahead > 0 ? -1 : 1);
			for (int side : new int[] {(int) sideOfApproach, (int) -sideOfApproach}) {
				double outAt = coord + side * IN_FRONT;
				candidates.add(alongX ? new Vec3(outAt, relPos.y, relPos.z) : new Vec3(relPos.x, relPos.y, outAt));
			}
		}
		for (Vec3 spot : candidates) {
			if (ok.test(spot)) {
				return spot;
			}
		}
		// Never empty, since floors add four candidates and mouths add two. When no spot is
		// accepted, the most preferred one is used.
		return candidates.getFirst();
	}

	/** Scales a position by the factor of {@code scale}; see {@link #scale(Vec3, double)}. */
	public static Vec3 scale(Vec3 pos, PortalScale scale) {
		return scale(pos, scale.factor());
	}

	/** Scales the horizontal components by {@code factor}; Y is kept as is. */
	public static Vec3 scale(Vec3 pos, double factor) {
		return new Vec3(pos.x * factor, pos.y, pos.z * factor);
	}

	public static int clampY(double y, int minY, int logicalHeight) {
		// The allowed range is minY through minY + logicalHeight - 1; minY -64 with height 384
		// gives -64..319. A non-positive height collapses the range to minY.
		return Mth.clamp(Mth.floor(y), minY, minY + Math.max(1, logicalHeight) - 1);
	}
}
