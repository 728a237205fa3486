package de.seltavel.wover.structure.impl.sdf;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * A structure's terrain influence as one whole-column model.
 */
public interface DensityTerm {
    BoundingBox box();

    /** The column's model, or null when unsupported / beyond the fade. */
    @Nullable
    DensityGround.Column column(int x, int z);

    /**
     * Density at a point: the column's term at {@code y}, or zero for unsupported columns.
     */
    default float sample(int x, int y, int z) {
        // This is zero outside any supported column, so callers can sum terms without null checks.
        DensityGround.Column c = column(x, z);
        return c == null ? 0 : c.term(y);
    }
}
