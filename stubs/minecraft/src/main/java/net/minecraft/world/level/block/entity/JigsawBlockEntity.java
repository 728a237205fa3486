// Stand-in for Minecraft (not served from Maven Central): a jigsaw block's data; only its joint type is named.
package net.minecraft.world.level.block.entity;

import net.minecraft.util.StringRepresentable;

public final class JigsawBlockEntity {
    private JigsawBlockEntity() {
    }

    public enum JointType implements StringRepresentable {
        ROLLABLE("rollable"), ALIGNED("aligned");

        private final String name;

        JointType(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
