package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;

import de.seltavel.wunderlib.core.api.codec.WunderCodecs;

/** How portal particles move. */
public enum PortalMotion {
    RISE,
    INWARD,
    OUTWARD,
    RANDOM,
    NONE;

    /**
     * Reads and writes the motion as one of these constants.
     */
    public static final Codec<PortalMotion> CODEC = WunderCodecs.enumOf(PortalMotion.class);
}
