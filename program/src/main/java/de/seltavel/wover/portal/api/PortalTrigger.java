/*
 * Two trigger kinds, INSIDE and STEP_ON, with a codec built by the shared enum helper.
 */
package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

public enum PortalTrigger {
    INSIDE,
    STEP_ON;

    public static final Codec<PortalTrigger> CODEC = WoverCodecs.enumOf(PortalTrigger.class);
}
