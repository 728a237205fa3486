/*
 * Finds cave ceilings: a floor terrain, named or inline, gives a floor height, and each noise
 * column is scanned upward from it for the first solid cell within maxHeight. A named floor must
 * be resolved through bind before origin or columns is called. A missing floor or ceiling comes
 * out as Integer.MIN_VALUE.
 */
package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Set;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;

import org.jetbrains.annotations.Nullable;

/**
 * The cave ceiling above a floor: the first solid cell over the floor given by {@code above},
 * within {@code maxHeight}.
 * <p>
 * It asks the floor terrain for its columns rather than stepping down through the noise itself.
 */
public record SdfCaveCeiling(Either<String, SdfTerrain> above, int maxHeight, @Nullable SdfTerrain bound)
        implements SdfTerrain {

    /**
     * Lazy so that the recursive reference to CODEC is resolved on first use rather than during
     * class initialisation.
     */
    private static final Codec<Either<String, SdfTerrain>> ABOVE =
            Codec.either(Codec.STRING, Codec.lazyInitialized(() -> CODEC));

    public static final MapCodec<SdfCaveCeiling> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            ABOVE.optionalFieldOf("above", Either.left("terrain")).forGetter(SdfCaveCeiling::above),
            Codec.intRange(1, 384).optionalFieldOf("max_height", 48).forGetter(SdfCaveCeiling::maxHeight)
    ).apply(i, SdfCaveCeiling::new));

    public SdfCaveCeiling(Either<String, SdfTerrain> above, int maxHeight) {
        // An inline terrain becomes the floor at once; a name leaves bound null until bind.
        this(above, maxHeight, above.right().orElse(null));
    }

    @Override
    public String type() {
        return "cave_ceiling";
    }

    @Override
    public MapCodec<? extends SdfTerrain> codec() {
        return MAP;
    }

    @Override
    public Side side() {
        return Side.CEILING;
    }

    @Override
    public Set<String> references() {
        return above.map(Set::of, SdfTerrain::references);
    }

    @Override
    public SdfTerrain bind(Function<String, SdfTerrain> terrains) {
        // A name is looked up as given; an inline terrain is bound recursively so its own names
        // resolve too.
        SdfTerrain floor = above.map(terrains, terrain -> terrain.bind(terrains));
        if (floor == null) {
            throw new IllegalArgumentException("cave_ceiling: above names no terrain '" + above.left().orElse("") + "'");
        }
        return new SdfCaveCeiling(above, maxHeight, floor);
    }

    private SdfTerrain floor() {
        if (bound == null) throw new IllegalStateException("cave_ceiling: above '"
                + above.left().orElse("?") + "' is not bound to a terrain");
        return bound;
    }

    @Override
    public int origin(Level level, int x, int z, int near, long salt) {
        int floor = floor().origin(level, x, z, near, salt);
        return NoiseColumns.ceilingAbove(level.columns().column(x, z), floor, maxHeight);
    }

    @Override
    public IntBinaryOperator columns(Level level, int originX, int originZ, int origin) {
        // A missing origin means no ceiling in any column. Below, floorBelow gets maxHeight + 1
        // because ceilingAbove accepts a floor maxHeight cells under the ceiling, whose solid
        // support is one lower: ceiling 100 with maxHeight 48 gives floor 52 on solid 51.
        if (origin == Integer.MIN_VALUE) return (x, z) -> Integer.MIN_VALUE;

        // The floor terrain is asked from the floor under this ceiling's origin.
        IntBinaryOperator floors = floor().columns(level, originX, originZ,
                NoiseColumns.floorBelow(level.columns().column(originX, originZ), origin, maxHeight + 1));

        Long2IntOpenHashMap cache = new Long2IntOpenHashMap();
        return (x, z) -> {
            long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
            // containsKey is needed because get returns 0 for a missing key, and 0 is a real
            // height.
            if (cache.containsKey(key)) return cache.get(key);
            // Each column uses its own floor, so the ceiling follows the cave floor, not the
            // origin's floor.
            int h = NoiseColumns.ceilingAbove(level.columns().column(x, z), floors.applyAsInt(x, z), maxHeight);
            cache.put(key, h);
            return h;
        };
    }
}
