package de.seltavel.wunderlib.events.api.types;

import de.seltavel.wunderlib.events.api.Subscriber;

import net.minecraft.data.worldgen.BootstrapContext;

/**
 * Adds entries to a datapack registry while it bootstraps (data generation).
 *
 * @param <T> the type of the registry's entries
 */
@FunctionalInterface
public interface OnBootstrapRegistry<T> extends Subscriber {
    void bootstrap(BootstrapContext<T> context);
}
