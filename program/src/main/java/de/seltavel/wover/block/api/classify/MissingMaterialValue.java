package de.seltavel.wover.block.api.classify;

/**
 * A material publishes no value for a {@link ValueKey} that was asked of it.
 */
public final class MissingMaterialValue extends RuntimeException {
    public final MaterialInstance material;
    public final ValueKey<?> key;

    public MissingMaterialValue(MaterialInstance material, ValueKey<?> key) {
        // The message reads material.material.id, so the instance must already carry its material
        // when this is thrown.
        super("Material " + material.id + " (" + material.material.id + ") publishes no value for " + key.id);
        this.material = material;
        this.key = key;
    }
}
