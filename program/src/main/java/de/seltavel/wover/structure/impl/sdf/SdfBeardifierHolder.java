package de.seltavel.wover.structure.impl.sdf;

import org.jetbrains.annotations.Nullable;

/**
 * Gives access to the SDF beardifier attached to an object, if any.
 */
public interface SdfBeardifierHolder {
    /**
     * Null when no SDF beardifier is attached to this object.
     */
    @Nullable
    SdfBeardifier wover_sdfBeardifier();
}
