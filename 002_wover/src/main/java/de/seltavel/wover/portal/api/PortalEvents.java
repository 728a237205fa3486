package de.seltavel.wover.portal.api;

import de.seltavel.wover.events.api.Event;
import de.seltavel.wover.events.api.Subscriber;
import de.seltavel.wover.portal.impl.PortalEventsImpl;

import net.minecraft.world.level.portal.TeleportTransition;

import org.jetbrains.annotations.Nullable;

/**
 * Events around portals.
 */
public final class PortalEvents {
    /**
     * The events are the same instances as in PortalEventsImpl, so subscribing through either
     * class reaches the same listeners.
     */
    private PortalEvents() {
    }

    /**
     * A portal form may be lit, asked before the hole is filled.
     */
    public static final Event<BeforeLight> BEFORE_LIGHT = PortalEventsImpl.BEFORE_LIGHT;

    /**
     * A portal was lit.
     */
    public static final Event<AfterLight> AFTER_LIGHT = PortalEventsImpl.AFTER_LIGHT;

    /**
     * A traveller is about to leave through a portal.
     */
    public static final Event<BeforeTravel> BEFORE_TRAVEL = PortalEventsImpl.BEFORE_TRAVEL;

    /**
     * Whether a portal form may be lit.
     */
    @FunctionalInterface
    public interface BeforeLight extends Subscriber {
        /**
         * Returning false keeps the form from being lit.
         */
        boolean beforeLight(PortalLight light);
    }

    /**
     * A portal was lit just now.
     */
    @FunctionalInterface
    public interface AfterLight extends Subscriber {
        /**
         * Returns nothing, so a subscriber cannot stop the lighting here; BEFORE_LIGHT is the
         * place for that.
         */
        void afterLight(PortalLight light);
    }


    /**
     * Called before a traveller uses a portal.
     */
    @FunctionalInterface
    public interface BeforeTravel extends Subscriber {
        /**
         * @param trip what is about to happen
         * @return a {@link TeleportTransition}, or {@code null}
         */
        @Nullable
        TeleportTransition beforeTravel(PortalTrip trip);
    }

}
