package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The skeleton of a {@link SdfPath}: a list of candidate graphs of lines.
 * A grounded generator ({@link #grounded()}) follows the ground and its
 * candidates are tried in order; an open generator only has its first
 * candidate used, which then follows the solid.
 */
public interface SdfPathGenerator {
    /**
     * This is the dispatch key written to "type" and must equal the key the codec is registered
     * under.
     */
    String type();

    /**
     * Whether the candidates follow the ground.
     */
    default boolean grounded() {
        return false;
    }

    /**
     * The candidates of this generator, in the order they are tried.
     */
    List<PathGraph> candidates(PathContext pc);

    /**
     * The default attachment mode of the placements on this path.
     */
    default SdfAttach.T defaultT() {
        return SdfAttach.T.LINE;
    }

    /**
     * The default group the attachments pick from, or {@code null} for none.
     */
    default @Nullable
    String defaultGroup() {
        return null;
    }

    /**
     * The groups of lines this generator produces, or {@code null}.
     */
    default @Nullable Set<String> groups() {
        return null;
    }

    /**
     * Whether the lines of this generator may fork.
     */
    default boolean forks() {
        return false;
    }

    /**
     * A duplicate type throws and the first registration stays, including the built-in names
     * below.
     */
    static void register(String type, MapCodec<? extends SdfPathGenerator> codec) {
        if (SdfPathGenerator.Types.TYPES.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("path generator type " + type + " is registered already");
        }
    }

    /**
     * The dispatch is built lazily on first use. An unknown type's error lists all registered
     * types, sorted.
     */
    Codec<SdfPathGenerator> CODEC = Codec.lazyInitialized(() -> Codec.STRING.partialDispatch("type",
            v -> DataResult.success(v.type()),
            k -> {
                MapCodec<? extends SdfPathGenerator> c = SdfPathGenerator.Types.TYPES.get(k);
                return c == null
                        ? DataResult.error(() -> "Unknown path generator type '" + k
                        + "' (" + String.join(", ", SdfPathGenerator.Types.TYPES.keySet().stream().sorted().toList()) + ")")
                        : DataResult.success(c);
            }));

    final class Types {
        private Types() {}

        static final Map<String, MapCodec<? extends SdfPathGenerator>> TYPES;

        static {
            // A concurrent map, since register may add types while codecs read it.
            TYPES = new ConcurrentHashMap<>();
            TYPES.put("line", PathLine.MAP);
            TYPES.put("points", PathPoints.MAP);
            TYPES.put("downhill", PathDownhill.MAP);
            TYPES.put("steepest", PathSteepest.MAP);
            TYPES.put("wander", PathWander.MAP);
            TYPES.put("growth", PathGrowth.MAP);
            TYPES.put("tree", PathTree.MAP);
        }
    }
}
