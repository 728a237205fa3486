package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A node of a blueprint: a signed distance tree whose evaluation writes
 * the distance, a role and further stamps into an {@link SdfHit}.
 */
public interface BNode {
    /**
     * The node type ids {@link #CODEC} accepts; any other id fails to
     * decode.
     */
    Set<String> TYPES = Set.of(
            "primitive", "group", "intersect", "difference",
            "transform", "displace", "offset", "shell", "warp", "noise_warp",
            "layers", "terrain", "path", "beam", "stream", "foot", "column", "project",
            "ribbon", "label", "roof"
    );

    /**
     * validate rejects ids outside TYPES before dispatch, so mapCodec only sees listed ids. Lazy
     * initialization lets node codecs refer back to CODEC.
     */
    Codec<BNode> CODEC = Codec.lazyInitialized(() -> Codec.STRING.validate(t -> TYPES.contains(t)
                ? DataResult.success(t) : DataResult.error(() -> "Unknown blueprint node type '" + t + "'")
        ).dispatch("type", BNode::type, BNode::mapCodec)
    );

    private static MapCodec<? extends BNode> mapCodec(String type) {
        return switch (type) {
            case "primitive" -> BPrimitive.MAP;
            case "group" -> BGroup.MAP;
            case "intersect" -> BIntersect.MAP;
            case "difference" -> BDifference.MAP;
            case "transform" -> BTransform.MAP;
            case "displace" -> BDisplace.MAP;
            case "offset" -> BOffset.MAP;
            case "shell" -> BShell.MAP;
            case "warp" -> BWarp.MAP;
            case "noise_warp" -> BNoiseWarp.MAP;
            case "terrain" -> BTerrain.MAP;
            case "path" -> BPath.MAP;
            case "beam" -> BBeam.MAP;
            case "stream" -> BStream.MAP;
            case "foot" -> BFoot.MAP;
            case "column" -> BColumn.MAP;
            case "project" -> BProject.MAP;
            case "ribbon" -> BRibbon.MAP;
            case "label" -> BLabel.MAP;
            case "roof" -> BRoof.MAP;
            // Only "layers" reaches this arm, because CODEC rejects every id outside TYPES first.
            default -> BLayers.MAP;
        };
    }

    String type();

    /** Signed distance at a point, written to {@code out} together with the role and other stamps. */
    void eval(double x, double y, double z, SdfHit out);

    /** Bounds of the solid volume, grown by {@code margin}. */
    Aabb bounds(double margin);

    /**
     * Drops everything outside the box, widened by {@code margin}.
     * {@code null} when nothing remains.
     */
    @Nullable
    BNode cull(Aabb box, double margin);

    /**
     * Prunes the tree down to the volume of the given roles.
     * {@code null} when nothing remains.
     */
    @Nullable
    BNode restrict(Set<Integer> roles);

    /** Number of leaf nodes in the tree. */
    int leafCount();

    /** Rounds the node's edges by {@code radius}; node types that cannot round refuse. */
    default BNode rounded(double radius) {
        // Refusing by default means a node type must opt in to rounding.
        throw new IllegalArgumentException("round cannot be applied to a '" + type()
                + "' node: use offset to grow a shape, or a smooth union (k) to round concave edges");
    }

    /** Polynomial smooth minimum with blend width {@code k}. */
    static double smin(double a, double b, double k) {
        // Values within k of each other blend: a = b = 0 with k = 1 gives -0.25. Once |a - b| is k
        // or more, h is 0 and the result is plain min. k must not be 0, as that divides 0 by 0.
        double h = Math.max(k - Math.abs(a - b), 0.0) / k;
        return Math.min(a, b) - h * h * k * 0.25;
    }

    /** Smooth maximum, the counterpart of {@link #smin}. */
    static double smax(double a, double b, double k) {
        // Negating both inputs and the result turns the smooth minimum into a smooth maximum with
        // the same blend width.
        return -smin(-a, -b, k);
    }
}
