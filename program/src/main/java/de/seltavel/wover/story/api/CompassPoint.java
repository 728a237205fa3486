package de.seltavel.wover.story.api;

import java.util.Optional;

/// The eight compass directions.
///
/// Direction words are translated: {@link #translationKey()} gives the key of the word.
public enum CompassPoint {
    NORTH("north"),
    NORTH_EAST("north_east"),
    EAST("east"),
    SOUTH_EAST("south_east"),
    SOUTH("south"),
    SOUTH_WEST("south_west"),
    WEST("west"),
    NORTH_WEST("north_west");

    private final String id;

    CompassPoint(String id) {this.id = id;}

    /// The translation key of this direction word.
    public String translationKey() {
        return "wover.story.direction." + id;
    }

    /// The direction of a horizontal offset, or [Optional#empty]
    /// if the offset is zero.
    ///
    /// North is the minus of z.
    public static Optional<CompassPoint> of(double dx, double dz) {
        // A zero offset has no direction, so it is handled before `atan2`.
        if (dx == 0 && dz == 0) {
            return Optional.empty();
        }
        // The angle runs clockwise from north (minus z): `dx = 1, dz = 0` gives 90 (EAST), and `dx
        // = 1, dz = -1` gives 45 (NORTH_EAST).
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        if (angle < 0) angle += 360;
        // Adding 22.5 centres each 45 degree sector on its direction, and `% 8` folds 337.5 to 360
        // back to NORTH. Because the result indexes `values()`, the constants must stay in
        // clockwise order from NORTH.
        int step = (int) Math.floor((angle + 22.5) / 45.0) % 8;
        return Optional.of(CompassPoint.values()[step]);
    }
}
