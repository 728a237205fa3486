package de.seltavel.wover.structure.api.sdf;

import de.seltavel.wunderlib.math.sdf.NoiseSource;
import de.seltavel.wunderlib.math.sdf.SdfHash;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Walks a material once. The path it keeps is hashed into every salt, so noise
 * inside {@code rule/1} cannot collide with noise in another branch.
 */
public final class MaterialResolveContext {
    private final long seed;
    private final String path;
    private final Map<String, Integer> paletteNames;
    private final SdfBlocks.PaletteRuntime palette;
    /** How far the material reaches from its own bounds. Shared by every
     *  branch and palette build, so a state under {@code when} is counted. */
    private final Shared shared;

    /**
     * One instance per root, passed by reference through sub and withPalette, so every branch
     * records into the same reach and role sets.
     */
    private static final class Shared {
        double reach;
        /** The furthest any part-distance is measured. */
        double roleReach;
        final Set<String> roles = new LinkedHashSet<>();
        final Set<String> leafWoods = new LinkedHashSet<>();
    }

    MaterialResolveContext(long seed, String path,
                           Map<String, Integer> paletteNames,
                           SdfBlocks.PaletteRuntime palette, Shared shared) {
        this.seed = seed;
        this.path = path;
        this.paletteNames = paletteNames;
        this.palette = palette;
        this.shared = shared;
    }

    static MaterialResolveContext root(long seed) {
        // The root has an empty path, no palette names and no runtime.
        return new MaterialResolveContext(seed, "", Map.of(), null, new Shared());
    }

    MaterialResolveContext sub(String name) {
        // Paths grow as "" -> "/rule" -> "/rule/1"; every sub shares the seed, the palette and the
        // shared state.
        return new MaterialResolveContext(seed, path + "/" + name,
                paletteNames, palette, shared);
    }

    MaterialResolveContext sub(int index) {
        return sub(Integer.toString(index));
    }

    MaterialResolveContext withPalette(Map<String, Integer> names,
                                       SdfBlocks.PaletteRuntime runtime) {
        // Keeps the path, so switching the palette does not change salts.
        return new MaterialResolveContext(seed, path, names, runtime, shared);
    }

    long salt() {
        // The salt depends only on seed and path, so the same path always gets the same salt.
        return SdfHash.combine(seed, SdfHash.hash(path));
    }

    NoiseSource noise(NoiseSource.Kind kind, double scale) {
        return new NoiseSource(kind, scale, salt());
    }

    NoiseSource noise(NoiseSource.Kind kind, NoiseSource.Return returns, double scale) {
        return new NoiseSource(kind, returns, scale, salt());
    }

    Map<String, Integer> paletteNames() {
        return paletteNames;
    }

    SdfBlocks.PaletteRuntime palette() {
        return palette;
    }

    /** Records a distance a state may ask for. */
    void needReach(double distance) {
        // Keeps the maximum and never shrinks; it starts at 0, so negative distances are never
        // recorded.
        if (distance > shared.reach) {
            shared.reach = distance;
        }
    }

    double reach() {
        return shared.reach;
    }

    void needRoleReach(double distance) {
        if (distance > shared.roleReach) {
            shared.roleReach = distance;
        }
    }

    /** Same as {@link #needReach} but knows whether the distance is to a
     *  named part, so role reach tracks the part fields separately. */
    void needReach(MaterialField field, double distance) {
        // Part distances raise only the role reach, never the plain reach.
        if (field.distanceRole() != null) {
            needRoleReach(distance);
        } else {
            needReach(distance);
        }
    }

    double roleReach() {
        return shared.roleReach;
    }

    /** Records a wood whose leaves this material places. */
    void leafWood(String role) {
        shared.leafWoods.add(role);
    }

    Set<String> leafWoods() {
        return shared.leafWoods;
    }

    /** Every part a rule measured the distance to: {@code sdf:clad}. */
    Set<String> roles() {
        return shared.roles;
    }

    /** Builds a field and remembers any part it measures, so the design knows
     *  which distances are asked for. */
    MaterialField field(String name) {
        // Built with this path's salt and the root seed; a part name is recorded even if the field
        // is later unused.
        MaterialField f = MaterialFields.create(name, salt(), seed);
        if (f.distanceRole() != null) {
            shared.roles.add(f.distanceRole());
        }
        return f;
    }
}
