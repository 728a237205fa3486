/*
 * Names the two ways a measured shape plane can lie and serializes each by its lower-case name.
 */
package de.seltavel.wover.portal.api.shape;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * How the measured shape plane lies in space.
 */
public enum PortalOrientation implements StringRepresentable {
	VERTICAL("vertical"),
	HORIZONTAL("horizontal");

	/**
	 * Decodes and encodes through the strings returned by getSerializedName.
	 */
	public static final Codec<PortalOrientation> CODEC = StringRepresentable.fromEnum(PortalOrientation::values);
	private final String name;

	PortalOrientation(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}
}
