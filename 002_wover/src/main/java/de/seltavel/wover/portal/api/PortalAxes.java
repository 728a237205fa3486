package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.Nullable;

/**
 * The axes a portal can stand on.
 * <p>
 * {@link #VERTICAL} is a plane and has a real {@code axis} blockstate, so it can
 * flip between its two orientations. {@link #HORIZONTAL} is a plane on the ground
 * and cannot turn, but still needs an axis to place the portal blocks.
 */
public enum PortalAxes {
    /** A plane in a wall: turning allowed, the blockstate decides the orientation */
    VERTICAL(EnumProperty.create("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z), Direction.Axis.X),

    /** A plane on the ground: no turning, the axis is implied */
    HORIZONTAL(null, Direction.Axis.Y),

    /** Any of the three axes */
    ANY(BlockStateProperties.AXIS, Direction.Axis.X);

    public static final Codec<PortalAxes> CODEC = WoverCodecs.enumOf(PortalAxes.class);

    @Nullable
    private final EnumProperty<Direction.Axis> property;
    private final Direction.Axis defaultAxis;

    /**
     * In every constant the default axis is one of the property's values, so allows(defaultAxis())
     * always holds.
     */
    PortalAxes(@Nullable EnumProperty<Direction.Axis> property, Direction.Axis defaultAxis) {
        this.property = property;
        this.defaultAxis = defaultAxis;
    }

    /** The blockstate property, {@code null} when the axis is implied */
    @Nullable
    public EnumProperty<Direction.Axis> property() {
        return property;
    }

    /** The axis used when there is no property to carry one */
    public Direction.Axis defaultAxis() {
        return defaultAxis;
    }

    /** Every axis this portal can take */
    public List<Direction.Axis> axisValues() {
        // Without a property the implied axis is the only value: HORIZONTAL gives [Y], VERTICAL
        // gives [X, Z], ANY gives [X, Y, Z].
        return property == null ? List.of(defaultAxis) : property.getPossibleValues();
    }

    /** Whether the given axis is one of the portal's possibilities. */
    public boolean allows(Direction.Axis axis) {
        // So VERTICAL rejects Y, and HORIZONTAL accepts nothing but Y.
        return axisValues().contains(axis);
    }
}
