package de.seltavel.wover.block.api;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Block state properties of wover's own blocks. */
public final class BlockProperties {
    /** The section of a block three high: its bottom, middle or top. */
    public enum TripleShape implements StringRepresentable {
        TOP("top"),
        MIDDLE("middle"),
        BOTTOM("bottom");

        private final String name;

        TripleShape(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final EnumProperty<TripleShape> TRIPLE_SHAPE = EnumProperty.create("shape", TripleShape.class);

    private BlockProperties() {
    }
}
