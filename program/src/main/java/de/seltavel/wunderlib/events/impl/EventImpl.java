package de.seltavel.wunderlib.events.impl;

import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.Subscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * An event that its owner fires with {@link #emit}.
 *
 * @param <T> the subscriber interface
 */
public class EventImpl<T extends Subscriber> extends AbstractEvent<T> implements Event<T> {
    public EventImpl(String name) {
        super(name);
    }

    @Override
    public boolean subscribe(T subscriber, int priority) {
        return super.subscribe(subscriber, priority);
    }

    @Override
    public boolean subscribeReadOnly(T subscriber, int priority) {
        return super.subscribeReadOnly(subscriber, priority);
    }

    /** Hands every subscriber, in order, to the caller's delivery. */
    public void emit(Consumer<T> delivery) {
        List<AbstractEvent.Subscriber<T>> all;
        synchronized (this) {
            all = new ArrayList<>(handlers);
        }
        for (AbstractEvent.Subscriber<T> s : all) delivery.accept(s.task);
    }
}
