/*
 * Finds cave floors and ceilings in noise columns for a terrain band. origin picks a starting
 * floor for one column: the floor nearest a given `near` height, or one chosen by `start` from the
 * floors between `toY` and `fromY`. columns then maps each (x, z) to the floor nearest that origin
 * within `reach` and to the ceiling above that floor, memoizing both per column. Integer.MIN_VALUE
 * marks a missing height throughout: a missing origin makes every column missing, and a missing
 * floor gives a missing ceiling.
 */
package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wunderlib.math.sdf.SdfHash;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.function.IntBinaryOperator;

import net.minecraft.util.StringRepresentable;

/// A cavern band (see [SdfTerrain]): a cave floor, with the roof
/// found by walking the column up to a ceiling, or capped 64 blocks above the
/// floor when there is none.
///
/// Without a `near` height the origin starts at the `pick` layer in
/// `[to_y, from_y]` (highest, lowest or a deterministic-random one); with one it
/// settles to the floor nearest it. `reach` limits how far that search goes, and
/// every column's floor is the one nearest the origin within `reach`.
public record SdfCaveFloor(
        int fromY,
        int toY,
        int reach,
        Pick pick,
        NoiseColumns.Free free
) implements SdfTerrain {
    /// Which floor layer within the range the origin starts at.
    public enum Pick implements StringRepresentable {
        HIGHEST("highest"),
        LOWEST("lowest"),
        RANDOM("random");

        /**
         * Reads and writes the lowercase names given to the constants, so "highest" decodes to
         * HIGHEST.
         */
        public static final Codec<Pick> CODEC = StringRepresentable.fromEnum(Pick::values);
        private final String name;

        Pick(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Uses the same pick and free values the codec falls back to, so it matches a decoded entry
     * that omits them.
     */
    public SdfCaveFloor(int fromY, int toY, int reach) {
        this(fromY, toY, reach, Pick.HIGHEST, NoiseColumns.Free.AIR);
    }

    /**
     * Decoding fails unless from_y is at or above to_y, as from_y is the top of the searched
     * range; reach defaults to 12 within 1 to 64.
     */
    public static final MapCodec<SdfCaveFloor> MAP =
            RecordCodecBuilder
                    .mapCodec(i -> i.group(
                                    Codec.intRange(-2048, 2048)
                                            .fieldOf("from_y")
                                            .forGetter(SdfCaveFloor::fromY),
                                    Codec.intRange(-2048, 2048)
                                            .fieldOf("to_y")
                                            .forGetter(SdfCaveFloor::toY),
                                    Codec.intRange(1, 64)
                                            .optionalFieldOf("reach", 12)
                                            .forGetter(SdfCaveFloor::reach),
                                    Pick.CODEC
                                            .optionalFieldOf("pick", Pick.HIGHEST)
                                            .forGetter(SdfCaveFloor::pick),
                                    NoiseColumns.Free.CODEC
                                            .optionalFieldOf("free", NoiseColumns.Free.AIR)
                                            .forGetter(SdfCaveFloor::free)
                            ).apply(i, SdfCaveFloor::new)
                    )
                    .validate(c -> c.fromY >= c.toY
                            ? DataResult.success(c)
                            : DataResult.error(() -> "cave_floor: from_y (" + c.fromY
                            + ") is below to_y (" + c.toY + ")"));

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
        // Integer.MIN_VALUE in near means no hint was given, so the start comes from the pick
        // instead; the packed x and z are folded into the salt so a RANDOM pick can differ between
        // columns yet repeats for the same column and salt.
        return near != Integer.MIN_VALUE
                ? NoiseColumns.nearestFloor(column, near, reach, free)
                : start(column, SdfHash.combine(salt, (((long) x) << 32) ^ (z & 0xFFFFFFFFL)));
    }

    @Override
    public BandColumns columns(Level level, int originX, int originZ, int origin) {
        // With no origin there is nothing to settle to, so both floor and ceiling report a missing
        // height in every column.
        if (origin == Integer.MIN_VALUE)
            return BandColumns.of((x, z) -> Integer.MIN_VALUE, (x, z) -> Integer.MIN_VALUE);

        // Floors and ceilings are memoized per column.
        Long2IntOpenHashMap floors = new Long2IntOpenHashMap();
        Long2IntOpenHashMap ceilings = new Long2IntOpenHashMap();
        // Packs x into the high 32 bits and z, masked, into the low 32, so each (x, z) gets its
        // own key: x = 1, z = -1 gives 0x1_FFFFFFFF. containsKey is checked first because a
        // missing key reads as 0, which is also a valid height.
        java.util.function.IntBinaryOperator floor = (x, z) -> {
            long key = (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
            if (floors.containsKey(key)) return floors.get(key);
            int h = floor(level.columns().column(x, z), origin);
            floors.put(key, h);
            return h;
        };
        return BandColumns.of(floor, (x, z) -> {
            long key = (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
            if (ceilings.containsKey(key)) return ceilings.get(key);
            // The ceiling is searched from this column's memoized floor, so asking for a ceiling
            // also fills the floor cache.
            int h = ceiling(level.columns().column(x, z), floor.applyAsInt(x, z));
            ceilings.put(key, h);
            return h;
        });
    }

    /// The ceiling above `floor`, or (none within range) one 64 blocks above it.
    public static int ceiling(NoiseColumns.Column column, int floor) {
        if (floor == Integer.MIN_VALUE) return Integer.MIN_VALUE;
        int from = NoiseColumns.ceilingAbove(column, floor, 64);
        // A floor of 30 with no ceiling within 64 blocks yields 94.
        return from == Integer.MIN_VALUE ? floor + 64 : from;
    }

    @Override
    public Adaptation adaptation() {
        return Adaptation.FLOOR_BAND;
    }

    public int start(NoiseColumns.Column column, long salt) {
        return switch (pick) {
            case HIGHEST -> NoiseColumns.highestFloor(column, fromY, toY, free);
            case LOWEST -> NoiseColumns.lowestFloor(column, fromY, toY, free);
            case RANDOM -> {
                // floorMod keeps the index in 0 to length - 1 even when the mixed hash is
                // negative: a hash of -7 over 3 floors picks index 2. No floors in range gives
                // Integer.MIN_VALUE.
                int[] all = NoiseColumns.floors(column, fromY, toY, free);
                yield all.length == 0
                        ? Integer.MIN_VALUE
                        : all[(int) Math.floorMod(SdfHash.mix(SdfHash.combine(salt, SdfHash.hash("cave_floor.pick"))), (long) all.length)];
            }
        };
    }

    /**
     * Called by columns with the origin as start, so each column takes the floor nearest the
     * origin's height rather than its own pick.
     */
    public int floor(NoiseColumns.Column column, int start) {
        return NoiseColumns.nearestFloor(column, start, reach, free);
    }
}
