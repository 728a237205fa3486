package de.seltavel.wover.structure.api.sdf;

/**
 * Turns a {@link MaterialSample} into a number the rules compare against.
 */
@FunctionalInterface
public interface MaterialField {
    /**
     * Called for every block with a sample that is reused between blocks, so an implementation
     * should not keep a reference to it.
     */
    double value(MaterialSample sample);

    /** True for any field that measures distance to the surface. */
    default boolean isDistance() {
        return false;
    }

    /**
     * Non-null when this field is a distance to a labelled region, e.g.
     * {@code sdf:clad} -> {@code "clad"}. The evaluator records these names.
     */
    default String distanceRole() {
        return null;
    }
}
