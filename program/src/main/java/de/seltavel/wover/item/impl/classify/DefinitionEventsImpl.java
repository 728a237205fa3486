package de.seltavel.wover.item.impl.classify;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.Subscriber;
import de.seltavel.wunderlib.events.impl.AbstractEvent;
import de.seltavel.wunderlib.events.impl.EventImpl;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.item.api.classify.OnDefinitionsDone;
import de.seltavel.wover.item.api.classify.OnRuntimeDefinitions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Implementation of {@link de.seltavel.wover.item.api.classify.DefinitionEvents}.
 */
@ApiStatus.Internal
public final class DefinitionEventsImpl {
    /**
     * LOCK guards fired, BEFORE_SEALING and MOD_EVENTS. The subscribe check in FiresOnce reads
     * fired under it too.
     */
    private static final Object LOCK = new Object();
    private static boolean fired;
    private static final List<Runnable> BEFORE_SEALING = new ArrayList<>();

    /**
     * The implementation of the shared {@link Event} machinery, sharpened for the definition events: subscribing after the fire is a hard error rather than a
     * dead handler.
     *
     * @param <T> the subscriber interface
     */
    private static final class FiresOnce<T extends Subscriber> extends EventImpl<T> {
        private final String what;
        private final Function<T, String> tieBreak;

        FiresOnce(String name, String what, Function<T, String> tieBreak) {
            super(name);
            this.what = what;
            this.tieBreak = tieBreak;
        }

        @Override
        protected String tieBreaker(T handler) {
            // This is the key given at construction: the mod id for runtime subscribers and an
            // empty string for done subscribers.
            return tieBreak.apply(handler);
        }

        @Override
        protected void onSubscribing(T handler) {
            //There is no second fire to deliver to a too late handler, subscribing after it has to fail instead of leaving a handler that never runs.
            synchronized (LOCK) {
                if (fired)
                    throw new IllegalStateException("The " + what + " are made already, the registries are frozen: subscribe from a main or client initializer");
            }
        }

        /**
         * Hands over the collected subscribers and forgets them after.
         *
         * @return the subscribers in priority order
         */
        List<T> drain() {
            List<T> all = new ArrayList<>();
            Iterator<AbstractEvent.Subscriber<T>> iterator = handlers.iterator();
            while (iterator.hasNext()) {
                all.add(iterator.next().task);
            }
            //Drained handlers must not be delivered a second time
            handlers.clear();
            return all;
        }
    }

    /**
     * A runtime definition subscriber with the owning mod attached, so the fire can surface which mod failed.
     *
     * @param mod        the mod
     * @param subscriber the subscriber
     */
    private record ModSubscriber(ModCore mod, OnRuntimeDefinitions subscriber) implements Subscriber {
    }

    /**
     * The runtime subscribers of every mod share this one event, with equal priorities ordered by
     * mod id. The per-mod events in MOD_EVENTS only tag each subscriber with its mod.
     */
    private static final FiresOnce<ModSubscriber> RUNTIME = new FiresOnce<>("RUNTIME_DEFINITIONS", "runtime definitions", m -> m.mod().modId);
    public static final Event<OnDefinitionsDone> AFTER_DEFINITIONS;
    private static final FiresOnce<OnDefinitionsDone> DONE = new FiresOnce<>("AFTER_BLOCK_ITEM_REGISTRATION", "definitions", m -> "");
    private static final Map<ModCore, Event<OnRuntimeDefinitions>> MOD_EVENTS = new HashMap<>();

    static {
        // This runs after DONE's initializer because static initializers run in textual order, so
        // DONE is already non-null here.
        AFTER_DEFINITIONS = DONE;
    }

    private DefinitionEventsImpl() {
    }

    /**
     * Runs a task after the definitions were made and before the registries are sealed.
     *
     * @param task the task
     */
    public static void beforeSealing(Runnable task) {
        synchronized (LOCK) {
            if (fired)
                throw new IllegalStateException("The definitions are sealed already");
            BEFORE_SEALING.add(task);
        }
    }

    /**
     * The runtime definitions event of a mod.
     *
     * @param mod the mod
     * @return the event
     */
    public static Event<OnRuntimeDefinitions> runtime(ModCore mod) {
        synchronized (LOCK) {
            // The same wrapper is returned for a mod until fire clears MOD_EVENTS. Each subscribe
            // call wraps a new ModSubscriber.
            return MOD_EVENTS.computeIfAbsent(mod, m -> new Event<>() {
                @Override
                public boolean subscribe(OnRuntimeDefinitions subscriber, int priority) {
                    return RUNTIME.subscribe(new ModSubscriber(m, subscriber), priority);
                }

                @Override
                public boolean subscribeReadOnly(OnRuntimeDefinitions subscriber, int priority) {
                    return RUNTIME.subscribeReadOnly(new ModSubscriber(m, subscriber), priority);
                }
            });
        }
    }

    /**
     * Loads the definitions, delivers the runtime definitions, runs the tasks queued before the sealing, marks the definitions as sealed and delivers the
     * done event.
     */
    public static void fire() {
        List<ModSubscriber> runtime;
        List<OnDefinitionsDone> done;
        List<Runnable> beforeSealing;
        synchronized (LOCK) {
            // fire takes effect at most once until resetForTests. Later calls return without doing
            // anything.
            if (fired) return;
            fired = true;

            // Setting fired and draining in one locked block means a later subscriber is rejected
            // by onSubscribing rather than silently dropped.
            runtime = RUNTIME.drain();
            done = DONE.drain();
            beforeSealing = new ArrayList<>(BEFORE_SEALING);
            BEFORE_SEALING.clear();
            MOD_EVENTS.clear();
        }

        //The definitions are loaded before the runtime definitions are delivered
        DefinitionState.ensureLoaded();

        // Each subscriber gets its own context that is not file-backed, and close runs even on
        // failure. The first failure aborts the fire, so the remaining subscribers, tasks, sealing
        // and done handlers never run, and fired stays true.
        for (ModSubscriber entry : runtime) {
            DefinitionContext ctx = DefinitionContexts.open(false);
            try {
                entry.subscriber().define(ctx);
            } catch (RuntimeException e) {
                throw new IllegalStateException("The runtime definitions of " + entry.mod().modId + " failed", e);
            } finally {
                DefinitionContexts.close(ctx);
            }
        }

        // Tasks run after every runtime definition and before sealing, so done subscribers always
        // observe the sealed state.
        beforeSealing.forEach(Runnable::run);
        DefinitionState.markSealed();
        for (OnDefinitionsDone subscriber : done)
            subscriber.done();
    }

    /**
     * Clears the runtime state of both fires.
     */
    @VisibleForTesting
    public static void resetForTests() {
        synchronized (LOCK) {
            fired = false;
            // Draining here only discards the collected handlers.
            RUNTIME.drain();
            DONE.drain();
            BEFORE_SEALING.clear();
            MOD_EVENTS.clear();
        }
    }
}
