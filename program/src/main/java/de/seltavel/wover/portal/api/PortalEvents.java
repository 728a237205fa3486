package de.seltavel.wover.portal.api;

import de.seltavel.wover.portal.impl.PortalEventsImpl;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.Subscriber;

import net.minecraft.world.level.portal.TeleportTransition;

import org.jetbrains.annotations.Nullable;

/**
 * Portal specific events of the {@link Event} system.
 * <ul>
 *     <li>A {@link BeforeLight} can veto lighting a {@link PortalLight}.</li>
 *     <li>A {@link BeforeTravel} returns the {@link TeleportTransition} for a {@link PortalTrip}.</li>
 *     <li>An {@link AfterLight} is invoked when a portal was lit.</li>
 * </ul>
 */
public final class PortalEvents {
    /**
     * Fired whenever a {@link PortalDefinition} is lit.
     */
    public static final Event<BeforeLight> BEFORE_LIGHT = PortalEventsImpl.BEFORE_LIGHT;

    /**
     * Fired whenever a {@link PortalDefinition} was lit.
     */
    public static final Event<AfterLight> AFTER_LIGHT = PortalEventsImpl.AFTER_LIGHT;

    /**
     * Fired whenever an entity takes a portal.
     */
    public static final Event<BeforeTravel> BEFORE_TRAVEL = PortalEventsImpl.BEFORE_TRAVEL;

    /**
     * Only re-exposes the event instances of PortalEventsImpl; not meant to be instantiated.
     */
    private PortalEvents() {
    }

    /**
     * Returning false from any subscriber stops the light, so AFTER_LIGHT is not reached for it.
     */
    @FunctionalInterface
    public interface BeforeLight extends Subscriber {
        /**
         * Fired whenever a {@link PortalDefinition} is lit.
         *
         * @param light the portal being lit.
         * @return {@code true} if the {@link PortalLight} is allowed to complete, or {@code false} to stop it.
         */
        boolean beforeLight(PortalLight light);
    }

    /**
     * Returns nothing, so it cannot veto the light that already happened.
     */
    @FunctionalInterface
    public interface AfterLight extends Subscriber {
        /**
         * Fired whenever a {@link PortalDefinition} was lit.
         *
         * @param light the portal that was lit.
         */
        void afterLight(PortalLight light);
    }

    /**
     * Unlike the light events, this one supplies a transition instead of a yes or no.
     */
    @FunctionalInterface
    public interface BeforeTravel extends Subscriber {
        /**
         * Fired whenever an entity takes a portal.
         *
         * @param trip the trip about to happen.
         * @return the teleport transition to use, may be {@code null}.
         */
        @Nullable TeleportTransition beforeTravel(PortalTrip trip);
    }
}
