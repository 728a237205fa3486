// Stand-in for Minecraft (not served from Maven Central): a mirroring across a vertical plane.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Mirror implements StringRepresentable {
    NONE("none"), LEFT_RIGHT("left_right"), FRONT_BACK("front_back");

    public static final StringRepresentable.EnumCodec<Mirror> CODEC = StringRepresentable.fromEnum(Mirror::values);

    private final String id;

    Mirror(String id) {
        this.id = id;
    }

    /** LEFT_RIGHT swaps north and south, FRONT_BACK swaps east and west. */
    public Direction mirror(Direction d) {
        if (this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z) return d.getOpposite();
        if (this == FRONT_BACK && d.getAxis() == Direction.Axis.X) return d.getOpposite();
        return d;
    }

    public Rotation getRotation(Direction d) {
        return mirror(d) == d ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
