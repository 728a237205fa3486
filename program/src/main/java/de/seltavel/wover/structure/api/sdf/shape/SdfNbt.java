package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.Affine;
import de.seltavel.wunderlib.math.sdf.BGroup;
import de.seltavel.wunderlib.math.sdf.BNode;
import de.seltavel.wunderlib.math.sdf.BPrimitive;
import de.seltavel.wunderlib.math.sdf.BTransform;
import de.seltavel.wunderlib.math.sdf.Scalar;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Mirror;

/**
 * Places a vanilla nbt template, either a single {@code template} or one drawn
 * from the weighted {@code templates} list.
 * <p>
 * The node adds the template as a furnishing and resolves to a box of the
 * template's placed size. {@code pivot} is the cell of the template that sits
 * on the node's origin.
 */
public record SdfNbt(Optional<Ref> template, Optional<List<Choice>> templates,
					 Pivot pivot, List<Integer> offset, int turn, Mirror mirror,
					 Furnishing.Air air, Furnishing.Replace replace,
					 Optional<String> processors, boolean entities,
					 String role) implements SdfNode {

	/**
	 * Sentinel for a "random" turn. TURN decodes "random" to it and encodes it back as "random",
	 * so it never appears as a number in data.
	 */
	public static final int RANDOM = -1;

	public static final int MAX_SIDE = 48;
	public static final int MAX_HEIGHT = 4064;
	/**
	 * Tolerance used by quarter when checking that a frame only moves, turns about y and mirrors.
	 */
	public static final double FRAME_EPSILON = 1e-6;
	public static final String DEFAULT_ROLE = "template";

	public record Ref(String id, List<Integer> size) {
	}

	/** One weighted choice; an empty entry places nothing. */
	public record Choice(NumberValue weight, boolean empty,
						 Optional<String> id, Optional<List<Integer>> size) {
		/**
		 * For entries decoded through CHOICE, validation guarantees id and size whenever empty is
		 * false, so orElseThrow cannot fail there.
		 */
		public Optional<Ref> ref() {
			return empty
					? Optional.empty()
					: Optional.of(new Ref(id.orElseThrow(), size.orElseThrow()));
		}
	}

	/**
	 * Where the template attaches: a named position or an explicit cell.
	 */
	public record Pivot(String mode, List<Integer> cell) {
		public static final Pivot BOTTOM_CENTER = new Pivot("bottom_center", List.of());
		public static final Pivot CORNER = new Pivot("corner", List.of());

		/**
		 * The pivot cell relative to the minimum corner of the template's local
		 * frame; {@code size} is the template size in local x/y/z.
		 */
		public int[] cellFor(List<Integer> size) {
			return switch (mode) {
				case "corner" -> new int[]{0, 0, 0};
				case "cell" -> new int[]{cell.get(0), cell.get(1), cell.get(2)};
				// bottom_center halves x and z with a floor shift and keeps y at 0; size [5, 3, 4]
				// gives [2, 0, 2].
				default -> new int[]{size.get(0) >> 1, 0, size.get(2) >> 1};
			};
		}
	}

	/**
	 * A cell is exactly three integers. The decoded list is copied, so later edits to the source
	 * list do not reach it.
	 */
	private static final Codec<List<Integer>> CELL = Codec.INT.listOf().comapFlatMap(
			l -> l.size() == 3 ? DataResult.success(List.copyOf(l)) : DataResult.error(
					() -> "nbt: a cell is [x, y, z], got " + l.size() + " numbers"), l -> l);

	private static final Codec<List<Integer>> SIZE = CELL.validate(s -> {
		if (s.get(0) < 1 || s.get(0) > MAX_SIDE || s.get(2) < 1 || s.get(2) > MAX_SIDE) return DataResult.error(
				() -> "nbt: a template is 1 to " + MAX_SIDE + " blocks in x and z, the size is " + s);
		if (s.get(1) < 1 || s.get(1) > MAX_HEIGHT) return DataResult.error(
				() -> "nbt: a template is 1 to " + MAX_HEIGHT + " blocks high, the size is " + s);
		return DataResult.success(s);
	});

	private static final Codec<String> ID = Codec.STRING.validate(
			id -> Identifier.tryParse(id) != null
					? DataResult.success(id)
					: DataResult.error(() -> "nbt: '" + id + "' is not a valid template id"));

	/**
	 * Accepts an int in 0..3 or the string "random"; any other int or string is a decode error.
	 */
	private static final Codec<Integer> TURN = Codec
			.either(Codec.INT, Codec.STRING)
			.comapFlatMap(e -> e.map(i -> i >= 0 && i <= 3
										  ? DataResult.success(i)
										  : DataResult.error(
													() -> "nbt: turn is 0 to 3 quarter turns or "
															+ "\"random\", not " + i),
					s -> s.equals("random")
						 ? DataResult.success(RANDOM)
						 : DataResult.error(
								 () -> "nbt: turn is 0 to 3 quarter turns or \"random\""
										 + ", not \"" + s + "\"")), i -> i == RANDOM
												 ? Either.right("random")
												 : Either.left(i)
			);

	private static final Codec<Ref> REF = RecordCodecBuilder.create(i -> i.group(
			ID.fieldOf("id").forGetter(Ref::id),
			SIZE.fieldOf("size").forGetter(Ref::size)
	).apply(i, Ref::new));

	private static final Codec<Choice> CHOICE = RecordCodecBuilder.<Choice>create(i -> i.group(
			NumberValue.CODEC.optionalFieldOf("weight", NumberValue.ONE).forGetter(Choice::weight),
			Codec.BOOL.optionalFieldOf("empty", false).forGetter(Choice::empty),
			ID.optionalFieldOf("id").forGetter(Choice::id),
			SIZE.optionalFieldOf("size").forGetter(Choice::size)
	).apply(i, Choice::new)).validate(c -> {
		if (c.empty() && (c.id().isPresent() || c.size().isPresent())) return DataResult.error(
				() -> "nbt templates: an entry is either empty or has an id and a size, not both");
		if (!c.empty() && (c.id().isEmpty() || c.size().isEmpty())) return DataResult.error(
				() -> "nbt templates: an entry needs an id and a size (or \"empty\": true)");
		return DataResult.success(c);
	});

	/**
	 * Decodes a name or a three-number list. A "cell" pivot encodes back as the list, and the
	 * other modes encode as their name.
	 */
	private static final Codec<Pivot> PIVOT = Codec.either(Codec.STRING, CELL).comapFlatMap(
			e -> e.map(s -> switch (s) {
				case "bottom_center" -> DataResult.success(Pivot.BOTTOM_CENTER);
				case "corner" -> DataResult.success(Pivot.CORNER);
				default -> DataResult.error(() -> "nbt: pivot is \"bottom_center\", \"corner\" or "
						+ "[x, y, z], not \"" + s + "\"");
			}, l -> DataResult.success(new Pivot("cell", l))), p -> p.mode().equals("cell")
																	? Either.right(p.cell())
																	: Either.left(p.mode())
	);

	static final MapCodec<SdfNbt> MAP = RecordCodecBuilder.<SdfNbt>mapCodec(i -> i.group(
			REF.optionalFieldOf("template").forGetter(SdfNbt::template),
			CHOICE.listOf().optionalFieldOf("templates").forGetter(SdfNbt::templates),
			PIVOT.optionalFieldOf("pivot", Pivot.BOTTOM_CENTER).forGetter(SdfNbt::pivot),
			CELL.optionalFieldOf("offset", List.of(0, 0, 0)).forGetter(SdfNbt::offset),
			TURN.optionalFieldOf("turn", 0).forGetter(SdfNbt::turn),
			Mirror.CODEC.optionalFieldOf("mirror", Mirror.NONE).forGetter(SdfNbt::mirror),
			Furnishing.Air.CODEC.optionalFieldOf("air", Furnishing.Air.PLACE).forGetter(SdfNbt::air),
			Furnishing.Replace.CODEC.optionalFieldOf("replace", Furnishing.Replace.ALL)
					.forGetter(SdfNbt::replace),
			ID.optionalFieldOf("processors").forGetter(SdfNbt::processors),
			Codec.BOOL.optionalFieldOf("entities", true).forGetter(SdfNbt::entities),
			Codec.STRING.optionalFieldOf("role", DEFAULT_ROLE).forGetter(SdfNbt::role)
	).apply(i, SdfNbt::new)).validate(n -> {
		// Exactly one source is required: both present or both absent fails.
		if (n.template.isPresent() == n.templates.isPresent()) return DataResult.error(
				() -> "nbt: give exactly one of \"template\" and \"templates\"");
		if (n.templates.isPresent() && n.templates.get().isEmpty()) return DataResult.error(
				() -> "nbt: \"templates\" is empty");
		return DataResult.success(n);
	});

	@Override
	public String type() {
		return "nbt";
	}

	@Override
	public BNode resolve(ResolveContext c) {
		Ref ref = draw(c);
		if (ref == null) return new BGroup(List.of(), 0);

		// The min keeps a random value of exactly 1.0 from giving turn 4; a value of 0.6 gives
		// floor(2.4) = 2.
		int t = turn == RANDOM ? Math.min(3, (int) Math.floor(c.random("turn") * 4)) : turn;
		Affine f = c.frame();
		// A null frame means the node sits under a transform that is not affine.
		if (f == null) throw new IllegalArgumentException("nbt: the template '" + ref.id
				+ "' cannot be placed inside twist, bend or warp: a template is only "
				+ "moved, turned about y in quarter turns and mirrored");

		Placement p = place(f, ref.size, pivot.cellFor(ref.size), offset, t, mirror, ref.id);
		c.furnishings().add(new Furnishing(type(), List.of(), Optional.of(new Furnishing.Template(
				ref.id, p.x, p.y, p.z, p.turns, ref.size, p.mirror, air, replace, processors, entities
		))));

		// Bounds are inclusive cells, hence +1; minX 10 and maxX 14 give a width of 5.
		BNode box = new BPrimitive(BPrimitive.Kind.BOX, c.role(role), new Scalar[]{
				new Scalar.Const(p.maxX - p.minX + 1),
				new Scalar.Const(p.maxY - p.minY + 1),
				new Scalar.Const(p.maxZ - p.minZ + 1)});
		// Example: minY 0 and maxY 2 give centre y 1.5, while x and z take the plain midpoint of
		// the min and max cells.
		Affine at = Affine.translation(
				(p.minX + p.maxX) * 0.5, (p.minY + p.maxY + 1) * 0.5, (p.minZ + p.maxZ) * 0.5);
		// The placement is in structure coordinates; composing with the inverse frame maps the box
		// back into the node's local space.
		if (!f.isIdentity()) at = at.then(c.inverseFrame());
		return new BTransform(at, box);
	}

	/** The variant drawn for this site, null when an entry is empty. */
	private Ref draw(ResolveContext c) {
		if (template.isPresent()) return template.get();

		List<Choice> list = templates.orElseThrow();
		double[] w = new double[list.size()];
		double total = 0;
		for (int i = 0; i < w.length; i++) {
			w[i] = list.get(i).weight().resolveConstant(c.sub("templates").sub(i).sub("weight"));
			// The negated test also rejects NaN weights.
			if (!(w[i] >= 0)) throw new IllegalArgumentException(
					"nbt: the weight of template " + i + " is negative");
			total += w[i];
		}
		// Also rejects a NaN total.
		if (!(total > 0)) throw new IllegalArgumentException(
				"nbt: the weights of the templates are all 0");

		// Weighted draw. Weights [1, 0, 3] and random 0.3 give u 1.2, which drops to 0.2 after
		// entry 0; entry 1 is skipped, and entry 2 makes it -2.8, so entry 2 is picked.
		double u = c.random("template") * total;
		// Default pick when rounding leaves u at or above 0 after the last entry.
		int pick = w.length - 1;
		for (int i = 0; i < w.length; i++) {
			if (w[i] <= 0) continue;
			u -= w[i];
			if (u < 0) {
				pick = i;
				break;
			}
		}
		// An empty entry yields null, and resolve turns that into an empty group.
		return list.get(pick).ref().orElse(null);
	}

	/**
	 * A template placed in structure coordinates. {@code mirror} is the mirror
	 * step to place the template with: the placed rotation must come out a
	 * proper rotation, so a mirrored frame is undone by an extra axis mirror.
	 */
	public record Placement(int x, int y, int z, int turns, Mirror mirror,
							int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
	}

	/**
	 * The xz rotation (and mirror) of the frame, rounded to quarter turns;
	 * throws when the template would be tilted or scaled.
	 */
	public static int[] quarter(Affine f, String id) {
		double e = FRAME_EPSILON;
		// The y axis must map to itself exactly (within epsilon), with no tilt and no vertical
		// scale.
		boolean keepsY = Math.abs(f.m01()) <= e && Math.abs(f.m21()) <= e
				&& Math.abs(f.m10()) <= e && Math.abs(f.m12()) <= e
				&& Math.abs(f.m11() - 1) <= e;
		// The x and z columns must be unit length and perpendicular; any scale or shear is
		// rejected.
		boolean orthonormal = Math.abs(f.m00() * f.m00() + f.m20() * f.m20() - 1) <= e
				&& Math.abs(f.m02() * f.m02() + f.m22() * f.m22() - 1) <= e
				&& Math.abs(f.m00() * f.m02() + f.m20() * f.m22()) <= e;
		if (!keepsY || !orthonormal) throw new IllegalArgumentException("nbt: the template '" + id
				+ "' cannot be tilted or scaled: the transforms around an nbt node may only "
				+ "move it, turn it about y (rounded to quarter turns) and mirror it");

		// A negative determinant of the xz block means the frame mirrors.
		boolean mirrored = f.m00() * f.m22() - f.m02() * f.m20() < 0;
		double a = mirrored ? -f.m00() : f.m00();
		double b = mirrored ? f.m20() : -f.m20();
		int q;
		// Rounds the direction (a, b) to the nearest quarter; each branch covers 90 degrees, with
		// exact 45 degree ties falling to one fixed side.
		if (a > 0 && b < a && b >= -a) q = 0;
		else if (b > 0 && a <= b && a > -b) q = 1;
		else if (a < 0 && b <= -a && b > a) q = 2;
		else q = 3;
		int[] r = turnMatrix(Math.floorMod(4 - q, 4));
		// A mirrored frame adds an axis mirror after the rounded rotation.
		return mirrored ? mul(r, mirrorMatrix(Mirror.FRONT_BACK)) : r;
	}

	/** Places the template of {@code size} on the frame, at quarter turn {@code turn}. */
	public static Placement place(Affine frame, List<Integer> size, int[] pivot,
								  List<Integer> offset, int turn, Mirror mirror, String id) {
		int[] q = quarter(frame, id);
		// On vectors the mirror applies first, then the node's turn, then the rounded frame
		// rotation.
		int[] a = mul(mul(q, turnMatrix(turn)), mirrorMatrix(mirror));

		// Rounds the frame origin to the nearest block with halves going up: 2.5 gives 3 and -2.5
		// gives -2.
		int ox = (int) Math.floor(frame.tx() + 0.5);
		int oy = (int) Math.floor(frame.ty() + 0.5);
		int oz = (int) Math.floor(frame.tz() + 0.5);
		// The offset turns with the frame only, not with turn or mirror. The pivot is subtracted
		// after the full rotation so it lands on the origin.
		int px = ox + q[0] * offset.get(0) + q[1] * offset.get(2)
				- (a[0] * pivot[0] + a[1] * pivot[2]);
		int pz = oz + q[2] * offset.get(0) + q[3] * offset.get(2)
				- (a[2] * pivot[0] + a[3] * pivot[2]);
		// y needs no rotation because quarter has already checked that the frame keeps y.
		int py = oy + offset.get(1) - pivot[1];

		// Undoing a mirrored frame must end in a proper rotation; a reflected
		// template cannot exist, so the axis mirror is added on top of the
		// requested one.
		Mirror mu;
		int[] rot;
		// A positive determinant is a proper rotation and needs no mirror step.
		if (a[0] * a[3] - a[1] * a[2] > 0) {
			mu = Mirror.NONE;
			rot = a;
		} else {
			// The requested mirror is reused when set, so the extra mirror replaces it instead of
			// stacking a second one.
			mu = mirror != Mirror.NONE ? mirror : Mirror.FRONT_BACK;
			rot = mul(a, mirrorMatrix(mu));
		}
		// Reads the quarter-turn count back from m00 and m10, inverting turnMatrix.
		int k = rot[0] == 1 ? 0 : rot[2] == 1 ? 1 : rot[0] == -1 ? 2 : 3;

		// The far corner is the pivot-adjusted origin plus the rotated size - 1. Size [5, 3, 4] at
		// px 10 and pz 20 with no rotation gives x 10..14 and z 20..23.
		int sx = size.get(0) - 1;
		int sz = size.get(2) - 1;
		int x2 = px + a[0] * sx + a[1] * sz;
		int z2 = pz + a[2] * sx + a[3] * sz;
		return new Placement(px, py, pz, k, mu,
				Math.min(px, x2), py, Math.min(pz, z2),
				Math.max(px, x2), py + size.get(1) - 1, Math.max(pz, z2));
	}

	/**
	 * The rotation of k quarter turns in the xz plane, row-major
	 * {m00, m01, m10, m11}.
	 */
	public static int[] turnMatrix(int turns) {
		// floorMod accepts any integer; -1 gives 3 and 5 gives 1.
		return switch (Math.floorMod(turns, 4)) {
			case 1 -> new int[]{0, -1, 1, 0};
			case 2 -> new int[]{-1, 0, 0, -1};
			case 3 -> new int[]{0, 1, -1, 0};
			default -> new int[]{1, 0, 0, 1};
		};
	}

	/** The matrix of a template mirror step, same layout. */
	public static int[] mirrorMatrix(Mirror m) {
		return switch (m) {
			// FRONT_BACK negates local x, LEFT_RIGHT negates local z.
			case FRONT_BACK -> new int[]{-1, 0, 0, 1};
			case LEFT_RIGHT -> new int[]{1, 0, 0, -1};
			default -> new int[]{1, 0, 0, 1};
		};
	}

	/** The product of two {@code {m00, m01, m10, m11}} matrices. */
	private static int[] mul(int[] l, int[] r) {
		// On column vectors, r applies first and then l.
		return new int[]{
				l[0] * r[0] + l[1] * r[2], l[0] * r[1] + l[1] * r[3],
				l[2] * r[0] + l[3] * r[2], l[2] * r[1] + l[3] * r[3]};
	}
}
