/*
 * Names two map drawing styles whose lowercase ids from getSerializedName, not the constant names,
 * are what CODEC reads and writes.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * How a map is drawn.
 */
public enum MapStyle implements StringRepresentable {
    EXPLORER("explorer"),
    SKETCH("sketch");

    public static final Codec<MapStyle> CODEC = StringRepresentable.fromEnum(MapStyle::values);

    private final String id;

    MapStyle(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return this.id;
    }
}
