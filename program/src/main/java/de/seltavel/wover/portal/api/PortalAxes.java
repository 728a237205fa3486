package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Declares the orientations a portal block supports.
 * <p>
 * The enum doubles as the axes input of {@link PortalKinds}; {@link #allows(Direction.Axis)}
 * checks an axis against the values of {@link #property()}.
 */
public enum PortalAxes {
    /**
     * Upright frame; the portal block axis is X or Z.
     */
    VERTICAL(EnumProperty.create(
            "axis",
            Direction.Axis.class,
            Direction.Axis.X,
            Direction.Axis.Z
    ), Direction.Axis.X),

    /**
     * Horizontal frame; the axis is fixed to Y and not stored in the block state.
     */
    HORIZONTAL(null, Direction.Axis.Y),

    /**
     * All three axes allowed.
     */
    ANY(BlockStateProperties.AXIS, Direction.Axis.X);

    /**
     * Serialized form of the orientation set, as used by the "technical/portal/axes" input.
     */
    public static final Codec<PortalAxes> CODEC = WoverCodecs.enumOf(PortalAxes.class);

    /**
     * Null only for HORIZONTAL; any code reading the axis must then fall back to defaultAxis.
     */
    private final @Nullable EnumProperty<Direction.Axis> property;
    /**
     * For VERTICAL and ANY this is X, which is one of their property's values.
     */
    private final Direction.Axis defaultAxis;

    PortalAxes(
            @Nullable EnumProperty<Direction.Axis> property,
            Direction.Axis defaultAxis
    ) {
        this.property = property;
        this.defaultAxis = defaultAxis;
    }

    /**
     * The portal block axis property installed for this set of orientations, or {@code null}
     * when only one orientation is possible ({@link #HORIZONTAL}) and the axis must not
     * become a block state.
     */
    public @Nullable EnumProperty<Direction.Axis> property() {
        return property;
    }

    /**
     * The default axis; the only one when there is no {@link #property()}.
     */
    public Direction.Axis defaultAxis() {
        return defaultAxis;
    }

    /**
     * The axes the portal block may carry, derived from {@link #property()}. Without a
     * property this is just {@link #defaultAxis()}.
     */
    public List<Direction.Axis> axisValues() {
        // HORIZONTAL yields just [Y]; VERTICAL yields its property's X and Z, never Y.
        return property == null ? List.of(defaultAxis) : property.getPossibleValues();
    }

    /**
     * Whether this orientation is part of the set.
     */
    public boolean allows(Direction.Axis axis) {
        // Y passes only for HORIZONTAL and ANY, and X or Z only for VERTICAL and ANY.
        return axisValues().contains(axis);
    }
}
