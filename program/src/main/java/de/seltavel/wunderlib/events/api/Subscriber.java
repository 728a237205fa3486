package de.seltavel.wunderlib.events.api;

/**
 * The callback interfaces that an {@link Event} delivers to extend this marker.
 */
public interface Subscriber {
}
