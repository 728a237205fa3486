package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Only where the child's distance is within half a unit of the surface it stamps its tags into the hit and, when
 * {@code floor_y} is set, sets {@code room_height} to the height above that floor. Where the surface is further away
 * the hit is left untouched.
 */
public final class BLabel implements BNode {
    /**
     * Every tag is optional. An absent tag leaves that field of the hit as the child set it.
     */
    static final MapCodec<BLabel> MAP = RecordCodecBuilder.mapCodec(i -> i.group(
            BNode.CODEC.fieldOf("child").forGetter(BLabel::child),
            Codec.INT.optionalFieldOf("slope_dir").forGetter(BLabel::slopeDir),
            Codec.INT.optionalFieldOf("level").forGetter(BLabel::level),
            Codec.INT.optionalFieldOf("room_id").forGetter(BLabel::roomId),
            Codec.INT.optionalFieldOf("room_type").forGetter(BLabel::roomType),
            Codec.DOUBLE.optionalFieldOf("floor_y").forGetter(BLabel::floorY)
    ).apply(i, BLabel::new));

    private final BNode child;
    private final java.util.Optional<Integer> slopeDir, level, roomId, roomType;
    private final java.util.Optional<Double> floorY;

    public BLabel(
            BNode child,
            java.util.Optional<Integer> slopeDir,
            java.util.Optional<Integer> level,
            java.util.Optional<Integer> roomId,
            java.util.Optional<Integer> roomType,
            java.util.Optional<Double> floorY
    ) {
        this.child = child;
        this.slopeDir = slopeDir;
        this.level = level;
        this.roomId = roomId;
        this.roomType = roomType;
        this.floorY = floorY;
    }

    public BNode child() {
        return child;
    }

    public java.util.Optional<Integer> slopeDir() {
        return slopeDir;
    }

    public java.util.Optional<Integer> level() {
        return level;
    }

    public java.util.Optional<Integer> roomId() {
        return roomId;
    }

    public java.util.Optional<Integer> roomType() {
        return roomType;
    }

    public java.util.Optional<Double> floorY() {
        return floorY;
    }

    @Override
    public String type() {
        return "label";
    }

    @Override
    public int leafCount() {
        return child.leafCount();
    }

    @Override
    public void eval(double x, double y, double z, SdfHit out) {
        // The child runs first, so these tags override its own, and an outer label overrides an
        // inner one.
        child.eval(x, y, z, out);
        // skipped when the child reports no distance or lies more than half a unit outside
        if (!(out.d < 1e30 && out.d <= 0.5)) return;
        slopeDir.ifPresent(d -> out.slopeDir = d);
        level.ifPresent(l -> out.level = l);
        roomId.ifPresent(id -> out.roomId = id);
        roomType.ifPresent(t -> out.roomType = t);
        // For example, with floor_y 64: wy 70 gives 6, and wy 60 gives 0.
        if (floorY.isPresent()) {
            // height of the hit above the floor, never negative
            out.roomHeight = Math.max(0, out.wy - floorY.get());
        }
    }

    @Override
    public BNode rounded(double r) {
        // Rounding changes only the geometry. The tags carry over as they are.
        return new BLabel(child.rounded(r), slopeDir, level, roomId, roomType, floorY);
    }

    @Override
    public Aabb bounds(double margin) {
        // A label leaves the geometry untouched, so the bounds are the child's.
        return child.bounds(margin);
    }

    @Override
    @Nullable
    public BNode cull(Aabb box, double margin) {
        var c = child.cull(box, margin);
        return c == null ? null : new BLabel(c, slopeDir, level, roomId, roomType, floorY);
    }

    @Override
    @Nullable
    public BNode restrict(Set<Integer> roles) {
        // The label itself matches no role. It survives exactly when its child does.
        var c = child.restrict(roles);
        return c == null ? null : new BLabel(c, slopeDir, level, roomId, roomType, floorY);
    }
}
