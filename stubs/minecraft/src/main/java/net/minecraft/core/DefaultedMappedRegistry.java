// Stand-in for Minecraft (not served from Maven Central): a registry that answers unknown ids with its default entry (air, empty, …).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registering nothing extra for ids: getId is not overridden, so an unregistered value gives -1
 * here, unlike Minecraft, whose defaulted registry answers with the default entry's id.
 */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final Identifier defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = Identifier.withDefaultNamespace(defaultKey);
    }

    @Override
    public Identifier getKey(T value) {
        Identifier id = super.getKey(value);
        return id == null ? defaultKey : id;
    }

    @Override
    public T getValue(Identifier id) {
        T value = super.getValue(id);
        return value == null ? super.getValue(defaultKey) : value;
    }

    @Override
    public T getValue(ResourceKey<T> key) {
        T value = super.getValue(key);
        return value == null ? super.getValue(defaultKey) : value;
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(super.getValue(id));
    }

    @Override
    public Optional<T> getOptional(ResourceKey<T> key) {
        return Optional.ofNullable(super.getValue(key));
    }
}
