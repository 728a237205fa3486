package de.seltavel.wunderlib.tag.api;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.impl.EventImpl;
import de.seltavel.wunderlib.tag.api.event.OnBoostrapTags;
import de.seltavel.wunderlib.tag.api.event.context.TagBootstrapContext;

import net.minecraft.core.Registry;
import net.minecraft.tags.TagKey;

/**
 * The tags of one registry: makes tag keys and, whenever the registry's tags are built, lets the
 * subscribers of {@link #bootstrapEvent()} add entries.
 *
 * @param <T> the type of the registry's entries
 * @param <P> the context the subscribers get
 */
public class TagRegistry<T, P extends TagBootstrapContext<T>> {
    public final Registry<T> registry;
    public final String directory;
    private final EventImpl<OnBoostrapTags<T>> bootstrap;

    TagRegistry(Registry<T> registry, String directory) {
        this.registry = registry;
        this.directory = directory;
        this.bootstrap = new EventImpl<>("BOOTSTRAP_TAGS " + registry.key().identifier());
    }

    public TagKey<T> makeTag(ModCore mod, String name) {
        return TagKey.create(registry.key(), mod.id(name));
    }

    public Event<OnBoostrapTags<T>> bootstrapEvent() {
        return bootstrap;
    }

    /** Hands the context to every subscriber. */
    void bootstrap(TagBootstrapContext<T> context) {
        bootstrap.emit(s -> s.bootstrap(context));
    }
}
