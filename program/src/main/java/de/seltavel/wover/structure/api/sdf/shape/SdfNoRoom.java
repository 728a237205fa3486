package de.seltavel.wover.structure.api.sdf.shape;

/**
 * Thrown while a shape resolves when its layout finds no room at the place (no ground near the
 * origin, no cliff within reach, an anchor with no points): the structure is not placed there.
 */
public class SdfNoRoom extends RuntimeException {
    public SdfNoRoom(String message) {
        super(message);
    }
}
