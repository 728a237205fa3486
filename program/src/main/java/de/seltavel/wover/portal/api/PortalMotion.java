/*
 * Five particle motion values, with a codec built from the enum class by the shared enum codec
 * helper.
 */
package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/** How portal particles move. */
public enum PortalMotion {
    RISE,
    INWARD,
    OUTWARD,
    RANDOM,
    NONE;

    public static final Codec<PortalMotion> CODEC = WoverCodecs.enumOf(PortalMotion.class);
}
