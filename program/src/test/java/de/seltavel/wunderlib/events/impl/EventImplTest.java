/*
 * Checks that EventImpl delivers an emitted event to its subscribers by descending priority, then
 * by the tie-breaker the subclass supplies, then in subscription order, and that read-only
 * subscribers come after all others, whatever their priority.
 */
package de.seltavel.wunderlib.events.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.seltavel.wunderlib.events.api.Subscriber;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventImplTest {
    interface Named extends Subscriber {
        String name();
    }

    @Test
    void deliversByPriorityThenTieBreakerThenOrderWithReadOnlyLastAndRefusesADuplicate() {
        EventImpl<Named> event = new EventImpl<>("TEST") {
            @Override
            protected String tieBreaker(Named handler) {
                // Ties at one priority are ordered by the first letter of the name, so "a-first"
                // runs before the earlier-subscribed "b-second".
                return handler.name().substring(0, 1);
            }
        };
        Named low = () -> "a-low";
        event.subscribe(low, 10);
        event.subscribe(() -> "b-second", 50);
        event.subscribe(() -> "a-first", 50);
        event.subscribe(() -> "b-third", 50);
        event.subscribeReadOnly(() -> "z-reader", 100);

        // Subscribing the same instance again returns false and adds nothing, which is why "a-low"
        // appears only once below.
        assertFalse(event.subscribe(low, 10));
        List<String> order = new ArrayList<>();
        event.emit(s -> order.add(s.name()));
        // Trace: the priority 50 handlers come first, sorted a < b, with the two b handlers kept
        // in subscription order; "a-low" at 10 follows; the read-only "z-reader" is last despite
        // its priority of 100.
        assertEquals(List.of("a-first", "b-second", "b-third", "a-low", "z-reader"), order);
    }
}
