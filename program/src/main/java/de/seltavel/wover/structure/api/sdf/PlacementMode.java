/*
 * Enumerates four placement modes, each carrying the lowercase string that serialized data uses
 * instead of the Java constant name.
 */
package de.seltavel.wover.structure.api.sdf;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum PlacementMode implements StringRepresentable {
    REPLACE("replace"),

    KEEP_EXISTING("keep_existing"),

    REPLACE_SOLID("replace_solid"),

    CARVE("carve");

    /**
     * Matches on getSerializedName, so changing a string here changes which input text decodes.
     */
    public static final Codec<PlacementMode> CODEC = StringRepresentable.fromEnum(PlacementMode::values);
    private final String name;

    PlacementMode(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
