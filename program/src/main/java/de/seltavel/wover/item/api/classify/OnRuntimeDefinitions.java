package de.seltavel.wover.item.api.classify;

import de.seltavel.wunderlib.events.api.Subscriber;

/**
 * Subscriber that adds runtime definitions to the given {@link DefinitionContext}.
 */
@FunctionalInterface
public interface OnRuntimeDefinitions extends Subscriber {

    void define(DefinitionContext ctx);
}
