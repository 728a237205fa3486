/*
 * Describes a flat terrain band at one height: decoding reads `y` in -2048 to 2048, and the origin
 * and every column's height are that `y`, whatever the position, hint or salt.
 */
package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.IntBinaryOperator;

/// A terrain at a fixed height `y` (see [SdfTerrain]), the same in every
/// column and independent of the origin.
public record SdfFixedTerrain(int y) implements SdfTerrain {
    public static final MapCodec<SdfFixedTerrain> MAP =
            Codec.intRange(-2048, 2048)
                    .fieldOf("y")
                    .xmap(SdfFixedTerrain::new, SdfFixedTerrain::y);

    @Override
    public String type() {
        return "fixed";
    }

    @Override
    public MapCodec<? extends SdfTerrain> codec() {
        return MAP;
    }

    @Override
    public int origin(Level level, int x, int z, int near, long salt) {
        return y;
    }

    @Override
    public IntBinaryOperator columns(Level level, int originX, int originZ, int origin) {
        return (x, z) -> y;
    }

    /**
     * False because no height here depends on the origin.
     */
    @Override
    public boolean followsOrigin() {
        return false;
    }
}
