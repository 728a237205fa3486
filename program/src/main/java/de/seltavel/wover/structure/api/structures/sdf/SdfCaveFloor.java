package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.SdfHash;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.function.IntBinaryOperator;

import net.minecraft.util.StringRepresentable;

/// terrain: the floor of a cave / air pocket in a scan column, searched between
/// `from_y` and `to_y`. Floors pair with the ceilings above them into air pockets.
///
/// `pick` handles multi-level caves: `highest` (default), `lowest`, or `random`
/// (seeded by the salt and the column position).
///
/// See NoiseColumns#floors.
public record SdfCaveFloor(
        int fromY,
        int toY,
        int reach,
        Pick pick,
        NoiseColumns.Free free
) implements SdfTerrain {

    /**
     * Serialized names are what `pick` accepts in data; renaming one breaks existing files.
     */
    public enum Pick implements StringRepresentable {
        HIGHEST("highest"),
        LOWEST("lowest"),
        RANDOM("random");

        public static final Codec<Pick> CODEC = StringRepresentable.fromEnum(Pick::values);
        private final String name;

        Pick(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return this.name;
        }
    }

    /**
     * Uses the same defaults as the codec's omitted fields: `highest` pick and `air` as free
     * space.
     */
    public SdfCaveFloor(int fromY, int toY, int reach) {
        this(fromY, toY, reach, Pick.HIGHEST, NoiseColumns.Free.AIR);
    }

    /**
     * The validation requires `from_y >= to_y`, so `from_y` is the upper end of the search band
     * and the two may be equal.
     */
    public static final MapCodec<SdfCaveFloor> MAP = RecordCodecBuilder
            .<SdfCaveFloor>mapCodec(i -> i.group(
                            Codec.intRange(-2048, 2048).fieldOf("from_y").forGetter(SdfCaveFloor::fromY),
                            Codec.intRange(-2048, 2048).fieldOf("to_y").forGetter(SdfCaveFloor::toY),
                            Codec.intRange(1, 64).optionalFieldOf("reach", 12).forGetter(SdfCaveFloor::reach),
                            Pick.CODEC.optionalFieldOf("pick", Pick.HIGHEST).forGetter(SdfCaveFloor::pick),
                            NoiseColumns.Free.CODEC.optionalFieldOf("free", NoiseColumns.Free.AIR).forGetter(SdfCaveFloor::free)
                    )
                    .apply(i, SdfCaveFloor::new))
            .validate(c -> c.fromY >= c.toY
                    ? DataResult.success(c)
                    : DataResult.error(() -> "cave_floor: from_y (" + c.fromY + ") is below to_y (" + c.toY + ")"));

    @Override
    public String type() {
        return "cave_floor";
    }

    @Override
    public MapCodec<? extends SdfTerrain> codec() {
        return MAP;
    }

    @Override
    public int origin(Level level, int x, int z, int near, long salt) {
        NoiseColumns.Column column = level.columns().column(x, z);
        // A real `near` means the caller already has a height, so the floor nearest to it within
        // `reach` is used. Otherwise the floor comes from `pick`, with the salt mixed with this
        // column's packed position so random picks differ per column.
        return near != Integer.MIN_VALUE
                ? NoiseColumns.nearestFloor(column, near, reach, free)
                : start(column, SdfHash.combine(salt, (((long) x) << 32) ^ (z & 0xFFFFFFFFL)));
    }

    @Override
    public BandColumns columns(Level level, int originX, int originZ, int origin) {
        // Without an origin there is nothing to follow, so every column reports no floor and no
        // ceiling.
        if (origin == Integer.MIN_VALUE) {
            return BandColumns.of((x, z) -> Integer.MIN_VALUE, (x, z) -> Integer.MIN_VALUE);
        }
        // Each column pairs with its own ceiling to form the air pocket.
        Long2IntOpenHashMap floors = new Long2IntOpenHashMap();
        Long2IntOpenHashMap ceilings = new Long2IntOpenHashMap();
        // Each column's floor is searched near the origin height, not near its neighbours' floors,
        // and is cached for the lifetime of the returned columns.
        IntBinaryOperator floor = (x, z) -> {
            // X goes in the high 32 bits and z is masked to the low 32, so a negative z cannot
            // sign-extend over x.
            long key = (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
            if (floors.containsKey(key)) return floors.get(key);
            int h = floor(level.columns().column(x, z), origin);
            floors.put(key, h);
            return h;
        };
        return BandColumns.of(floor, (x, z) -> {
            long key = (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
            if (ceilings.containsKey(key)) return ceilings.get(key);
            // The ceiling is read through the floor operator, so it reuses the cached floor and
            // always pairs with the floor that column reported.
            int h = ceiling(level.columns().column(x, z), floor.applyAsInt(x, z));
            ceilings.put(key, h);
            return h;
        });
    }

    /// The ceiling paired with the floor a column settled on: the nearest
    /// ceiling within 64 blocks above it, or 64 blocks above the floor when
    /// none is found.
    public static int ceiling(NoiseColumns.Column column, int floor) {
        // A column with no floor has no pocket, so it has no ceiling either.
        if (floor == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        int c = NoiseColumns.ceilingAbove(column, floor, 64);
        // For example, a floor at 40 with no ceiling within 64 blocks gives a ceiling of 104.
        return c == Integer.MIN_VALUE ? floor + 64 : c;
    }

    @Override
    public Adaptation adaptation() {
        return Adaptation.FLOOR_BAND;
    }

    /// Where the scan column gets anchored: the highest / lowest / seeded-random
    /// floor between `fromY` and `toY`.
    public int start(NoiseColumns.Column column, long salt) {
        return switch (pick) {
            case HIGHEST -> NoiseColumns.highestFloor(column, fromY, toY, free);
            case LOWEST -> NoiseColumns.lowestFloor(column, fromY, toY, free);
            case RANDOM -> {
                int[] all = NoiseColumns.floors(column, fromY, toY, free);
                // An empty floor list gives no origin. `floorMod` keeps the index in 0..length-1
                // even when the mixed hash is negative.
                yield all.length == 0 ? Integer.MIN_VALUE
                        : all[(int) Math.floorMod(
                        SdfHash.mix(SdfHash.combine(salt, SdfHash.hash("cave_floor.pick"))),
                        (long) all.length)];
            }
        };
    }

    /// The floor of the pocket nearest to `start`, searched within `reach`.
    public int floor(NoiseColumns.Column column, int start) {
        return NoiseColumns.nearestFloor(column, start, reach, free);
    }
}
