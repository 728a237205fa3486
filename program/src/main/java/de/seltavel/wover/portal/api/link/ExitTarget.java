/*
 * Where an entity leaves a portal: a position, and optionally the portal rectangle it lands in
 * plus yaw and pitch overrides. The factories cover a bare position, a position with facing, and
 * the centre of a rectangle.
 */
package de.seltavel.wover.portal.api.link;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A concrete exit destination: a position, plus an optional {@link PortalRect},
 * plus optional facing-direction overrides.
 */
public record ExitTarget(Vec3 pos, @Nullable PortalRect portal, @Nullable Float yRot, @Nullable Float xRot) {

    public static ExitTarget at(Vec3 pos) {
        return new ExitTarget(pos, null, null, null);
    }

    /**
     * The floats are boxed into the nullable fields, and null means no override.
     */
    public static ExitTarget at(Vec3 pos, float yRot, float xRot) {
        return new ExitTarget(pos, null, yRot, xRot);
    }

    public static ExitTarget in(PortalRect portal) {
        return new ExitTarget(portal.centre(), portal, null, null);
    }


    @Nullable
    public PortalRect portal() {
        return portal;
    }

    @Nullable
    public Float yRot() {
        return yRot;
    }

    @Nullable
    public Float xRot() {
        return xRot;
    }
}
