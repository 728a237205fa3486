package de.seltavel.wover.portal.impl.travel;

import de.seltavel.wover.portal.api.WoverPortalBlock;
import de.seltavel.wover.portal.api.link.PortalRect;
import de.seltavel.wover.portal.impl.detect.Plane;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves the rectangle of a portal as the flood-filled extent of the blocks
 * sharing the touched block's state, read from a {@link BlockGetter}.
 */
public final class PortalGeometry {
	private PortalGeometry() {}

	/** Flood-fills the portal plane from {@code pos}, at most {@code maxSpan} blocks from the start on each in-plane axis. */
	public static PortalRect floodRect(BlockGetter level, BlockPos pos, Direction.Axis axis, int maxSpan) {
		// Matching is by state identity, so blocks of the same type with other properties, such as
		// a different axis, are not joined.
		BlockState state = level.getBlockState(pos);
		int planeCoord = Plane.f(axis, pos.getX(), pos.getY(), pos.getZ());
		int startU = Plane.a(axis, pos.getX(), pos.getZ());
		int startV = Plane.b(axis, pos.getY(), pos.getZ());

		int minU = startU, maxU = startU, minV = startV, maxV = startV;
		LongOpenHashSet visited = new LongOpenHashSet();
		LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

		// Cells are marked before they are queued, so each cell is checked and queued at most
		// once.
		visited.add(pack(startU, startV));
		queue.enqueue(pack(startU, startV));
		while (!queue.isEmpty()) {
			long cell = queue.dequeueLong();
			int u = (int) (cell >> 32);
			int v = (int) cell;
			if (u < minU) minU = u;
			if (u > maxU) maxU = u;
			if (v < minV) minV = v;
			if (v > maxV) maxV = v;

			for (int i = 0; i < 4; i++) {
				int nu = u + (i == 0 ? 1 : i == 1 ? -1 : 0);
				int nv = v + (i == 2 ? 1 : i == 3 ? -1 : 0);
				// Bounds the search to a (2*maxSpan+1) square. The default 32 allows at most 65x65
				// cells.
				if (Math.abs(nu - startU) > maxSpan || Math.abs(nv - startV) > maxSpan) continue;
				if (!visited.add(pack(nu, nv))) continue;

				cursor.set(Plane.x(axis, nu, planeCoord), Plane.y(axis, nv, planeCoord), Plane.z(axis, nu, nv, planeCoord));
				// The start cell is counted without this check. The result is the bounding box of
				// the connected cells, even when their shape is not rectangular.
				if (level.getBlockState(cursor) == state) {
					queue.enqueue(pack(nu, nv));
				}
			}
		}
		return new PortalRect(axis, minU, minV, maxU - minU + 1, maxV - minV + 1, planeCoord);
	}

	private static long pack(int u, int v) {
		// Masking v stops a negative v from sign-extending over u's bits. The arithmetic >> 32 and
		// the int cast above recover both, as in u=-1, v=-2.
		return ((long) u << 32) | (v & 0xFFFFFFFFL);
	}

	/** Convenience: read the axis from the touched block state, then flood. */
	public static PortalRect floodRect(BlockGetter level, BlockPos pos, WoverPortalBlock block) {
		return floodRect(level, pos, block.axis(level.getBlockState(pos)), 32);
	}
}
