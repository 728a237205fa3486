/*
 * Holds the three portal event channels as shared static instances and gives each a typed firing
 * method. The before-light event collects a yes or no from its subscribers. The after-light event
 * only notifies them. The before-travel event passes a trip through its subscribers, so each one
 * can replace or cancel its transition.
 */
package de.seltavel.wover.portal.impl;

import de.seltavel.wover.portal.api.PortalEvents;
import de.seltavel.wover.portal.api.PortalLight;
import de.seltavel.wover.portal.api.PortalTrip;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.world.level.portal.TeleportTransition;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of {@link PortalEvents}.
 */
@ApiStatus.Internal
public final class PortalEventsImpl {
    public static final BeforeLightEvent BEFORE_LIGHT = new BeforeLightEvent();
    public static final AfterLightEvent AFTER_LIGHT = new AfterLightEvent();
    public static final BeforeTravelEvent BEFORE_TRAVEL = new BeforeTravelEvent();

    private PortalEventsImpl() {
    }

    public static final class BeforeLightEvent extends EventImpl<PortalEvents.BeforeLight> {
        BeforeLightEvent() {
            super("BEFORE_LIGHT");
        }

        /** Whether every subscriber allows the light; the first veto ends the delivery. */
        public boolean allow(PortalLight light) {
            // A one-element array holds the result because the lambda may only capture effectively
            // final locals. Once the value is false, later subscribers are skipped rather than
            // asked.
            boolean[] allowed = {true};
            emit(s -> {
                if (allowed[0] && !s.beforeLight(light)) allowed[0] = false;
            });
            return allowed[0];
        }
    }

    public static final class AfterLightEvent extends EventImpl<PortalEvents.AfterLight> {
        AfterLightEvent() {
            super("AFTER_LIGHT");
        }

        public void emit(PortalLight light) {
            emit(s -> s.afterLight(light));
        }
    }

    public static final class BeforeTravelEvent extends EventImpl<PortalEvents.BeforeTravel> {
        BeforeTravelEvent() {
            super("BEFORE_TRAVEL");
        }

        /**
         * Hands the trip to each subscriber in turn, each seeing the transition the one before it
         * returned; {@code null} from any subscriber cancels the trip.
         */
        @Nullable
        public TeleportTransition resolve(PortalTrip trip) {
            // This uses the same one-element array. After a null, the remaining subscribers return
            // early: if A returns t1 and B returns null, C is never asked and the call yields
            // null.
            PortalTrip[] current = {trip};
            emit(s -> {
                if (current[0] == null) return;
                TeleportTransition t = s.beforeTravel(current[0]);
                current[0] = t == null ? null : current[0].with(t);
            });
            return current[0] == null ? null : current[0].transition();
        }
    }
}
