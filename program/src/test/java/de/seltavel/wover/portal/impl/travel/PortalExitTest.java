/*
 * Checks PortalExit's two steps: relative turns an entity's position and size into offsets a, b
 * and n within a source PortalRect, and place puts those offsets into an exit rect, turning
 * position and velocity by quarter turns between axes. The first test goes from an X-axis portal
 * to a Z-axis one. The second covers standing on and hanging under a Y-axis portal, and leaving it
 * through an upright one.
 */
package de.seltavel.wover.portal.impl.travel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.seltavel.wover.portal.api.link.PortalRect;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PortalExitTest {
    /**
     * Both tests use this portal. A body at z 0.2 gets n = -0.3, which puts the plane's centre at
     * z 0.5.
     */
    static final PortalRect SOURCE = new PortalRect(Direction.Axis.X, 0, 64, 2, 3, 0);

    static void assertVec(Vec3 expected, Vec3 actual) {
        assertEquals(expected.x, actual.x, 1e-9);
        assertEquals(expected.y, actual.y, 1e-9);
        assertEquals(expected.z, actual.z, 1e-9);
    }

    @Test
    void uprightExitMirrorsTheApproachAndTurnsWithTheAxis() {
        // left edge, feet on the bottom, 0.3 north of the plane's centre
        PortalExit.Relative rel = PortalExit.relative(SOURCE, new Vec3(0.3, 64, 0.2), 0.6, 1.8);
        assertEquals(0, rel.a(), 1e-9);
        assertEquals(0, rel.b(), 1e-9);
        assertEquals(-0.3, rel.n(), 1e-9);
        PortalRect exit = new PortalRect(Direction.Axis.Z, 10, 70, 2, 3, 5);
        // Velocity (1, 0, 0) comes out as (0, 0, 1), one quarter turn. z 10.3 is the exit's start
        // of 10 plus the half width of 0.3 at a = 0.
        PortalExit.Placement p = PortalExit.place(SOURCE, exit, rel, new Vec3(1, 0, 0), 0.6, 1.8, false);
        assertEquals(1, p.quarterTurns());
        // turned, the offset from the plane flips side
        assertVec(new Vec3(5.8, 70, 10.3), p.pos());
        assertVec(new Vec3(0, 0, 1), p.velocity());
        assertNull(p.yRot());
    }

    @Test
    void floorExitsKeepOnlyMotionAwayFromThePortal() {
        PortalRect floor = new PortalRect(Direction.Axis.Y, 0, 0, 3, 3, 70);
        PortalExit.Relative middle = new PortalExit.Relative(0.5, 0.5, 0);
        PortalExit.Placement on = PortalExit.place(SOURCE, floor, middle, new Vec3(0.2, -0.5, 0), 0.6, 1.8, false);
        assertVec(new Vec3(1.5, 71, 1.5), on.pos());
        assertVec(new Vec3(0.2, 0, 0), on.velocity());
        PortalExit.Placement under = PortalExit.place(SOURCE, floor, middle, new Vec3(0.2, -0.5, 0), 0.6, 1.8, true);
        // With the last flag set the body hangs under the floor portal, feet 1.8 below its plane
        // at y 70, and the downward speed is kept.
        assertEquals(70 - 1.8, under.pos().y, 1e-9);
        assertEquals(-0.5, under.velocity().y, 1e-9);
        // leaving a floor portal through an upright one turns the fall into forward speed
        PortalExit.Placement out = PortalExit.place(floor, SOURCE, middle, new Vec3(0, -0.8, 0), 0.6, 1.8, false);
        assertEquals(Direction.SOUTH.toYRot(), out.yRot());
        assertVec(new Vec3(0, 0, 0.8), out.velocity());
        // x 1.0 is the middle of the 2-wide span at a = 0.5. z 1.1 lies 0.6, the entity's width,
        // past the plane's centre at 0.5.
        assertVec(new Vec3(1.0, 64, 1.1), out.pos());
    }
}
