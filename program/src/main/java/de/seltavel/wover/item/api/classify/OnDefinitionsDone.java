package de.seltavel.wover.item.api.classify;

import de.seltavel.wunderlib.events.api.Subscriber;

/**
 * Subscriber notified once the item definitions are done.
 */
@FunctionalInterface
public interface OnDefinitionsDone extends Subscriber {

    void done();
}
