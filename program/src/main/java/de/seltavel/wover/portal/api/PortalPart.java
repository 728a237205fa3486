package de.seltavel.wover.portal.api;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The part a block of an upright portal plays in its column, from its portal neighbours above
 * and below (see {@link WoverPortalBlock#partOf}); looks with {@link PortalLook.Builder#withPart()}
 * carry it as a block state and may texture each part on its own.
 */
public enum PortalPart implements StringRepresentable {
    /** No portal block above or below. */
    SINGLE("single"),
    /** Portal blocks above only. */
    BOTTOM("bottom"),
    /** Portal blocks above and below. */
    MIDDLE("middle"),
    /** Portal blocks below only. */
    TOP("top");

    public static final EnumProperty<PortalPart> PROPERTY = EnumProperty.create("part", PortalPart.class);

    private final String name;

    PortalPart(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
