package de.seltavel.wover.structure.api.sdf.shape;

/**
 * A point published under a name while a shape resolves (path ends, anchor marks, a building's
 * door), in the frame of the structure, with the direction it faces.
 */
public record NamedAnchor(String name, double x, double y, double z, double dx, double dy, double dz) {
    /** The facing nearest the anchor's direction. */
    public SdfSocket.Facing facing() {
        return SdfSocket.Facing.nearest(dx, dy, dz);
    }

    /** The block row that holds the anchor point, where a connector on it sits. */
    public double connectorRow() {
        return Math.floor(y);
    }
}
