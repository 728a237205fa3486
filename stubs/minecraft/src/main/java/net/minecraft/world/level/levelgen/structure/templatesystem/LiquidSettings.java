// Stand-in for Minecraft (not served from Maven Central): whether placed blocks take on the water that stands where they go.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.util.StringRepresentable;

public enum LiquidSettings implements StringRepresentable {
    IGNORE_WATERLOGGING("ignore_waterlogging"),
    APPLY_WATERLOGGING("apply_waterlogging");

    private final String name;

    LiquidSettings(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
