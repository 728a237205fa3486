package de.seltavel.wover.portal.api.shape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;

/**
 * Every way a {@link PortalShape} can stand in the world in one {@link PortalOrientation}, as
 * {@link PortalVariant}s.
 *
 * <p>An upright shape stands on the X and on the Z axis, as drawn and mirrored; its first row is
 * the top. A flat shape lies on the Y axis in each of its four quarter turns, as drawn and
 * mirrored; its first row is the lowest z. Variants with the same cells are kept once.
 */
public final class PortalVariants {
	private final List<PortalVariant> all;
	/** The variants by axis and by their interior, as a flood fill measures it. */
	private final Map<Direction.Axis, Map<InteriorMask, List<PortalVariant>>> byInterior = new HashMap<>();

	private PortalVariants(List<PortalVariant> all) {
		this.all = List.copyOf(all);
		for (PortalVariant v : all) {
			byInterior.computeIfAbsent(v.axis(), a -> new HashMap<>())
					.computeIfAbsent(v.interior(), m -> new ArrayList<>(1))
					.add(v);
		}
	}

	public static PortalVariants of(PortalShape shape, PortalOrientation orientation) {
		final List<PortalVariant> out = new ArrayList<>();
		final int w = shape.width();
		final int h = shape.height();
		if (orientation == PortalOrientation.VERTICAL) {
			for (Direction.Axis axis : new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z}) {
				for (boolean mirror : new boolean[]{false, true}) {
					final PortalCell[] cells = new PortalCell[w * h];
					for (int b = 0; b < h; b++) {
						for (int a = 0; a < w; a++) {
							// b counts up from the bottom row, which is the last row drawn.
							cells[b * w + a] = shape.cell(mirror ? w - 1 - a : a, h - 1 - b);
						}
					}
					add(out, new PortalVariant(axis, w, h, cells));
				}
			}
		} else {
			for (int turns = 0; turns < 4; turns++) {
				final boolean swap = (turns & 1) == 1;
				final int vw = swap ? h : w;
				final int vh = swap ? w : h;
				for (boolean mirror : new boolean[]{false, true}) {
					final PortalCell[] cells = new PortalCell[vw * vh];
					for (int b = 0; b < vh; b++) {
						for (int a = 0; a < vw; a++) {
							final int ma = mirror ? vw - 1 - a : a;
							// The cell drawn at column x, row y after the given quarter turns.
							final int x, y;
							switch (turns) {
								case 1 -> { x = b; y = h - 1 - ma; }
								case 2 -> { x = w - 1 - ma; y = h - 1 - b; }
								case 3 -> { x = w - 1 - b; y = ma; }
								default -> { x = ma; y = b; }
							}
							cells[b * vw + a] = shape.cell(x, y);
						}
					}
					add(out, new PortalVariant(Direction.Axis.Y, vw, vh, cells));
				}
			}
		}
		return new PortalVariants(out);
	}

	private static void add(List<PortalVariant> out, PortalVariant v) {
		for (PortalVariant o : out) if (o.sameCells(v)) return;
		out.add(v);
	}

	public List<PortalVariant> all() {
		return all;
	}

	/** The variants on {@code axis} whose interior is exactly {@code interior}. */
	public List<PortalVariant> find(Direction.Axis axis, InteriorMask interior) {
		final Map<InteriorMask, List<PortalVariant>> m = byInterior.get(axis);
		return m == null ? List.of() : m.getOrDefault(interior, List.of());
	}

	/**
	 * The frame and keystone cells of the variants on {@code axis}, each with its neighbour
	 * context, grouped by {@link ClosedSignature#key}: any of them may be the block that closes
	 * the frame.
	 */
	public Map<Integer, List<ClosedSignature.Anchor>> closedAnchors(Direction.Axis axis) {
		final Map<Integer, List<ClosedSignature.Anchor>> out = new LinkedHashMap<>();
		for (PortalVariant v : all) {
			if (v.axis() != axis) continue;
			for (int b = 0; b < v.height(); b++) {
				for (int a = 0; a < v.width(); a++) {
					if (!v.cell(a, b).isFrameLike()) continue;
					final ClosedSignature.Anchor anchor = v.anchor(a, b);
					out.computeIfAbsent(ClosedSignature.key(anchor.care(), anchor.value()), k -> new ArrayList<>()).add(anchor);
				}
			}
		}
		return out;
	}
}
