package de.seltavel.wunderlib.tag.api.event;

import de.seltavel.wunderlib.events.api.Subscriber;
import de.seltavel.wunderlib.tag.api.event.context.TagBootstrapContext;

/**
 * Adds entries to the tags of one registry whenever they are built.
 *
 * @param <T> the type of the registry's entries
 */
@FunctionalInterface
public interface OnBoostrapTags<T> extends Subscriber {
    void bootstrap(TagBootstrapContext<T> context);
}
