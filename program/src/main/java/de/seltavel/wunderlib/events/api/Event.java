package de.seltavel.wunderlib.events.api;

/**
 * An event that subscribers join with a priority; the event delivers to them in priority order.
 *
 * @param <T> the subscriber interface
 */
public interface Event<T extends Subscriber> {
    /** The priority of a subscriber that names none. */
    int DEFAULT_PRIORITY = 1000;

    /**
     * Adds a subscriber; a higher priority is delivered to earlier.
     *
     * @return {@code false} if the subscriber was already subscribed
     */
    boolean subscribe(T subscriber, int priority);

    /**
     * Adds a subscriber that only reads what the others made: it is delivered to after every
     * ordinary subscriber, in its own priority order.
     *
     * @return {@code false} if the subscriber was already subscribed
     */
    boolean subscribeReadOnly(T subscriber, int priority);

    default boolean subscribe(T subscriber) {
        return subscribe(subscriber, DEFAULT_PRIORITY);
    }
}
