/*
 * Rebuilds a missing instance record for a portal block that is still standing. recover floods the
 * portal's rectangle from the given position, then tries the block's definitions in order. A
 * definition must match the portal's orientation, and closed must find a frame or keystone block
 * outside every edge portal cell. The definition must also have a runtime in the current index.
 * The first one that passes is stored through PortalInstanceData.add, which replaces overlapping
 * records on the same axis.
 */
package de.seltavel.wover.portal.impl.data;

import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.WoverPortalBlock;
import de.seltavel.wover.portal.api.link.PortalRect;
import de.seltavel.wover.portal.api.shape.PortalOrientation;
import de.seltavel.wover.portal.impl.detect.Plane;
import de.seltavel.wover.portal.impl.detect.PortalIndex;
import de.seltavel.wover.portal.impl.travel.PortalGeometry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Recovery of lost instance records for portals that still exist in the world.
 *
 * <p>It checks that the live frame still matches a registered definition and
 * then restores only the missing record.
 */
@ApiStatus.Internal
public final class PortalRecovery {
    private PortalRecovery() {}

    /**
     * Recovers a missing portal entry from a portal block in {@code pos}.
     *
     * @return the recovered entry, or {@code null} when the block is not in a
     *         valid registered portal
     */
    public static PortalInstanceData.@Nullable Instance recover(
            ServerLevel level,
            BlockPos pos,
            WoverPortalBlock block
    ) {
        final BlockState portal = level.getBlockState(pos);
        // A position holding another block, or a block without definitions, yields null without
        // touching the saved data.
        if (portal.getBlock() != block) return null;
        final var defs = block.definitions();
        if (defs.length == 0) return null;

        // Axis Y means the portal lies flat, so only horizontal definitions can match; X and Z
        // count as vertical.
        final var axis = block.axis(portal);
        final var orientation = axis == Direction.Axis.Y
                ? PortalOrientation.HORIZONTAL
                : PortalOrientation.VERTICAL;
        // The rectangle uses plane coordinates: a and b run within the portal, and f is passed as
        // the remaining coordinate to every Plane conversion.
        final var rect = PortalGeometry.floodRect(level, pos, block);
        final var index = PortalIndex.current();
        for (final var def : defs) {
            if (def.orientation() != orientation) continue;
            if (!closed(level, rect, portal, def)) continue;
            final var rt = index.runtimeOf(def);
            if (rt == null) continue;
            // Sizes become inclusive maxima, matching the inclusive box the record stores: minA 10
            // with sizeA 3 gives maxA 12.
            final int maxA = rect.minA() + rect.sizeA() - 1;
            final int maxB = rect.minB() + rect.sizeB() - 1;
            final var min = at(axis, rect.minA(), rect.minB(), rect.f());
            final var max = at(axis, maxA, maxB, rect.f());
            LibWoverPortal.C.LOG.debug(
                    "Recovered the lost instance entry of portal "
                            + String.valueOf(rt.key.identifier()) + " at " + min.toShortString()
            );
            // The variant is recorded as -1, the record's value for having no variant.
            return PortalInstanceData.of(level).add(rt.key, axis, min, max, -1);
        }
        return null;
    }

    /**
     * Walks the bottom and top rows, then the left and right columns, of the rectangle; the four
     * diagonal blocks outside its corners are never inspected.
     */
    private static boolean closed(
            ServerLevel level,
            PortalRect rect,
            BlockState portal,
            PortalDefinition def
    ) {
        final var axis = rect.axis();
        final int f = rect.f();
        final int minA = rect.minA();
        final int minB = rect.minB();
        final int maxA = minA + rect.sizeA() - 1;
        final int maxB = minB + rect.sizeB() - 1;
        final var p = new BlockPos.MutableBlockPos();
        for (int a = minA; a <= maxA; a++) {
            if (!side(level, p, axis, f, a, minB, a, minB - 1, portal, def)) return false;
            if (!side(level, p, axis, f, a, maxB, a, maxB + 1, portal, def)) return false;
        }
        for (int b = minB; b <= maxB; b++) {
            if (!side(level, p, axis, f, minA, b, minA - 1, b, portal, def)) return false;
            if (!side(level, p, axis, f, maxA, b, maxA + 1, b, portal, def)) return false;
        }
        return true;
    }

    private static boolean side(
            ServerLevel level,
            BlockPos.MutableBlockPos p,
            Direction.Axis axis,
            int f,
            int a,
            int b,
            int outA,
            int outB,
            BlockState portal,
            PortalDefinition def
    ) {
        // Cells not holding exactly this portal state, compared by identity, pass unchecked, so
        // only edge cells filled with the portal need an enclosing block.
        if (level.getBlockState(
                p.set(Plane.x(axis, a, f), Plane.y(axis, b, f), Plane.z(axis, a, b, f))
        ) != portal) return true;
        final var out = level.getBlockState(
                p.set(Plane.x(axis, outA, f), Plane.y(axis, outB, f), Plane.z(axis, outA, outB, f))
        );
        // The block one step outside must be a frame or keystone of this definition; anything else
        // fails the whole check.
        return def.isFrame(out) || def.isKeystone(out);
    }

    private static BlockPos at(Direction.Axis axis, int a, int b, int f) {
        return new BlockPos(Plane.x(axis, a, f), Plane.y(axis, b, f), Plane.z(axis, a, b, f));
    }
}
