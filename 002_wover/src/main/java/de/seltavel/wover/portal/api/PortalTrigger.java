package de.seltavel.wover.portal.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

/**
 * How a portal is activated when entities get in contact with it
 */
public enum PortalTrigger {
    /**
     * Vanilla-like activation, entities teleport when they enter a portal.
     */
    INSIDE,

    /**
     * In contrast to vanilla, the portal is activated when it is stepped on.
     */
    STEP_ON;

    /**
     * A new constant would never activate a WoverPortalBlock, because entityInside and stepOn each
     * test for one of these two values.
     */
    public static final Codec<PortalTrigger> CODEC = WoverCodecs.enumOf(PortalTrigger.class);
}
