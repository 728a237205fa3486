package de.seltavel.wover.structure.api.sdf;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/** How a {@link SdfMaterial} treats blocks already in the world. */
public enum PlacementMode implements StringRepresentable {
    /** Places everywhere, even over existing blocks. */
    REPLACE("replace"),
    /** Keeps blocks that are already there. */
    KEEP_EXISTING("keep_existing"),
    /** Only replaces solid blocks. */
    REPLACE_SOLID("replace_solid"),
    /** Replaces blocks with the material's {@code carve} state: tunnels and caves. */
    CARVE("carve");

    /**
     * The codec reads and writes the lowercase names below, so renaming one stops existing data
     * from decoding.
     */
    public static final Codec<PlacementMode> CODEC = StringRepresentable.fromEnum(PlacementMode::values);

    private final String name;

    /**
     * The serialized name is kept apart from the Java constant name.
     */
    PlacementMode(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
