package de.seltavel.wover.structure.api.sdf.shape;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves shape references by id through a caller-supplied function,
 * which may return {@code null} for unknown ids.
 */
@FunctionalInterface
public interface ShapeLookup {
	/** A lookup with no references. */
	ShapeLookup NONE = id -> null;

    /** The shape published under {@code id}, or {@code null}. */
    @Nullable SdfShape get(Identifier id);
}
