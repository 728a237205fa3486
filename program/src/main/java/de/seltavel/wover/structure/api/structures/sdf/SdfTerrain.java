package de.seltavel.wover.structure.api.structures.sdf;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Where an SDF structure anchors itself: the origin it stands at in a column, and the columns the
 * structure builds in.
 * <p>
 * Terrain types are registered by name; see {@link #register} and {@link #CODEC}. A terrain may
 * {@linkplain #references reference} others by name; see {@link SdfTerrains}.
 */
public interface SdfTerrain {
    /**
     * The sentinel an origin evaluates to when there is no terrain there.
     */
    public static final int NONE = Integer.MIN_VALUE;

    /**
     * The tallest band a terrain allows.
     */
    public static final int MAX_BAND = 64;

    /**
     * What a terrain reads from the world: the generator, the heights, the random state and the
     * noise columns built from them.
     */
    record Level(ChunkGenerator generator, LevelHeightAccessor heights, RandomState randomState, NoiseColumns columns) {
        /**
         * The noise columns are built from the same generator, heights and random state the record
         * holds.
         */
        public Level(ChunkGenerator generator, LevelHeightAccessor heights, RandomState randomState) {
            this(generator, heights, randomState, new NoiseColumns(generator, heights, randomState));
        }
    }

    /**
     * Which side of the ground the structure hangs from.
     */
    enum Side {
        /**
         * The structure stands on the ground.
         */
        FLOOR,

        /**
         * The structure hangs from the ceiling.
         */
        CEILING
    }

    /**
     * How a terrain adapts the structure's columns.
     */
    enum Adaptation {
        /**
         * The columns are used as sampled.
         */
        NONE,

        OPEN_COLUMN,

        FLOOR_BAND
    }

    /**
     * A floor column ({@link #applyAsInt}) together with the ceiling above it.
     */
    interface BandColumns extends IntBinaryOperator {
        /**
         * The ceiling height at a column.
         */
        int ceiling(int x, int z);

        /**
         * Combines a floor and a ceiling operator.
         */
        static BandColumns of(IntBinaryOperator floor, IntBinaryOperator ceiling) {
            // The floor is the operator itself, so a BandColumns can be passed wherever plain
            // floor columns are expected.
            return new BandColumns() {
                @Override
                public int ceiling(int x, int z) {
                    return ceiling.applyAsInt(x, z);
                }

                @Override
                public int applyAsInt(int x, int z) {
                    return floor.applyAsInt(x, z);
                }
            };
        }
    }

    /**
     * The registry type that names this terrain.
     */
    String type();

    /**
     * The codec of this terrain's type.
     */
    MapCodec<? extends SdfTerrain> codec();

    /**
     * The block Y the structure's origin stands at in this column, or {@link #NONE} if there is
     * nothing to anchor on here.
     */
    int origin(Level level, int x, int z, int fallback, long seed);

    /**
     * The columns this structure occupies around a position, given its origin.
     */
    IntBinaryOperator columns(Level level, int x, int z, int origin);

    /**
     * Whether this terrain depends on its origin: where that is {@link #NONE}, such a terrain gets
     * no columns.
     */
    default boolean followsOrigin() {
        // An override returning false keeps a terrain's columns even where its origin is NONE.
        return true;
    }

    /**
     * Which side of the ground the structure hangs from. Defaults to {@link Side#FLOOR}.
     */
    default Side side() {
        return Side.FLOOR;
    }

    /**
     * How the structure's columns are adapted. Defaults to {@link Adaptation#NONE}.
     */
    default Adaptation adaptation() {
        return Adaptation.NONE;
    }

    /**
     * The names of the other terrains this one is built on.
     */
    default Set<String> references() {
        return Set.of();
    }

    /**
     * Resolves {@link #references()} into this terrain. A terrain without references is itself.
     */
    default SdfTerrain bind(Function<String, SdfTerrain> terrains) {
        // A terrain that returns references must override this. Otherwise the names it depends on
        // are never resolved.
        return this;
    }

    /**
     * A structure with no terrain field anchors on the surface.
     */
    public static final SdfTerrain DEFAULT = new SdfHeightmapTerrain(SdfHeightmapTerrain.Heightmap.SURFACE);

    /**
     * Adds a terrain type; throws if the type is registered already.
     */
    public static void register(String type, MapCodec<? extends SdfTerrain> codec) {
        // putIfAbsent is atomic on the ConcurrentHashMap, so of two registrations of one name only
        // one succeeds. The built-in names are always taken.
        if (Types.TYPES.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("terrain type " + type + " is registered already");
        }
    }

    /**
     * A terrain is written either as a bare heightmap or as an object dispatched on its
     * {@code type}.
     */
    public static final Codec<SdfTerrain> CODEC = Codec.either(
            SdfHeightmapTerrain.Heightmap.CODEC,
            Codec.STRING.<SdfTerrain>partialDispatch(
                    "type",
                    t -> DataResult.success(t.type()),
                    t -> {
                        // The type is looked up at decode time, so a type registered after CODEC
                        // was created is still found. The error lists every registered name, in no
                        // fixed order.
                        final MapCodec<? extends SdfTerrain> c = Types.TYPES.get(t);
                        return c == null
                                ? DataResult.error(() -> "Unknown terrain type '" + t + "' ("
                                        + String.join(", ", Types.TYPES.keySet()) + ")")
                                : DataResult.success(c);
                    }
            )
    ).xmap(
            e -> e.map(SdfHeightmapTerrain::new, t -> t),
            t -> t instanceof SdfHeightmapTerrain h ? Either.left(h.heightmap()) : Either.right(t)
    );


    /**
     * The registered terrain types, by name.
     */
    final class Types {
        private Types() {
        }

        static final Map<String, MapCodec<? extends SdfTerrain>> TYPES = new ConcurrentHashMap<>();

        static {
            // Touching Types runs this block first, so register can never replace a built-in type.
            TYPES.put("heightmap", SdfHeightmapTerrain.MAP);
            TYPES.put("cave_floor", SdfCaveFloor.MAP);
            TYPES.put("fixed", SdfFixedTerrain.MAP);
            TYPES.put("cave_ceiling", SdfCaveCeiling.MAP);
        }
    }
}
