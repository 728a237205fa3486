package de.seltavel.wunderlib.events.impl;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * The subscriber bookkeeping of an event: subscribers sorted by read-only last, then priority
 * (higher first), then {@link #tieBreaker}, then the order they subscribed in.
 *
 * @param <T> the subscriber interface
 */
public abstract class AbstractEvent<T> {
    protected final String name;
    protected final TreeSet<Subscriber<T>> handlers = new TreeSet<>(
            Comparator.<Subscriber<T>, Boolean>comparing(s -> s.readOnly)
                      .thenComparing(s -> -s.priority)
                      .thenComparing(s -> s.tieBreaker)
                      .thenComparing(s -> s.order)
    );
    private long subscribed;

    protected AbstractEvent(String name) {
        this.name = name;
    }

    public boolean subscribe(T task, int priority) {
        return add(task, priority, false);
    }

    public boolean subscribeReadOnly(T task, int priority) {
        return add(task, priority, true);
    }

    private synchronized boolean add(T task, int priority, boolean readOnly) {
        for (Subscriber<T> s : handlers) if (s.task == task) return false;
        onSubscribing(task);
        return handlers.add(new Subscriber<>(task, priority, readOnly, tieBreaker(task), subscribed++));
    }

    /** Orders subscribers of equal priority; the same string for all by default. */
    protected String tieBreaker(T handler) {
        return "";
    }

    /** Called before a subscriber is added; may throw to refuse it. */
    protected void onSubscribing(T handler) {
    }

    @Override
    public String toString() {
        return name;
    }

    /** One subscription. */
    public static final class Subscriber<T> {
        public final T task;
        public final int priority;
        public final boolean readOnly;
        final String tieBreaker;
        final long order;

        Subscriber(T task, int priority, boolean readOnly, String tieBreaker, long order) {
            this.task = task;
            this.priority = priority;
            this.readOnly = readOnly;
            this.tieBreaker = tieBreaker;
            this.order = order;
        }
    }
}
