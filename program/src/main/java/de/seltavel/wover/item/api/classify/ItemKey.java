package de.seltavel.wover.item.api.classify;

import de.seltavel.wover.item.api.ItemRegistry;
import de.seltavel.wover.item.impl.classify.DefinitionState;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * Refers to an item by its id before the item exists. Typing it to the {@code Class} it will resolve to turns
 * {@link #item()} into that type without a cast at the use site.
 *
 * <p>Resolution is lazy, and cached once found.
 *
 * @param <I> required {@code Class} of the {@link Item} the key refers to
 */
public final class ItemKey<I extends Item> {

    public final Identifier id;

    public final Class<I> type;

    public final ItemRegistry registry;

    /** Cached; written on every successful lookup. */
    @Nullable
    private I item;

    private boolean absent;

    public ItemKey(ItemRegistry registry, Identifier id, Class<I> type) {
        this.registry = registry;
        this.id = id;
        this.type = type;
    }

    /** Creates the definition of this item as the given kind. */
    public ItemDefinition<I> defineAs(DefinitionContext ctx, ItemKind kind) {
        return new ItemDefinition<>(ctx, this, kind);
    }

    /**
     * Resolves the item on the first call, cached after. Throws an {@link IllegalStateException} when the item is
     * not registered.
     */
    public I item() {
        final I cached = this.item;
        if (cached != null) return cached;
        return this.lookupLoading().orElseThrow(() -> new IllegalStateException(
                DefinitionState.isSealed() ? "Item " + this.id + " is not registered" :
                        DefinitionState.isLoaded()
                        ? "Item " + this.id + " is not registered (yet): runtime definitions are made when the registries freeze" :
                        "item definitions not loaded yet: " + this.id
        ));
    }

    /**
     * The item, or empty when it is absent from the registry. A miss after the definitions are sealed is cached as
     * absent. Throws when the definitions are not loaded yet.
     */
    public Optional<I> optional() {
        final I cached = this.item;
        if (cached != null) return Optional.of(cached);
        if (this.absent) return Optional.empty();
        final Optional<I> found = this.lookupLoading();
        if (found.isPresent()) return found;
        if (!DefinitionState.isLoaded()) {
            throw new IllegalStateException("item definitions not loaded yet: " + this.id);
        }
        if (DefinitionState.isSealed()) this.absent = true;
        return Optional.empty();
    }

    /** Whether the item is registered in the registry. */
    public boolean isPresent() {
        return this.optional().isPresent();
    }

    /** A miss before the definitions are loaded loads them on demand and looks again. */
    private Optional<I> lookupLoading() {
        final Optional<I> found = this.lookup();
        if (found.isPresent() || DefinitionState.isLoaded()) return found;
        DefinitionState.ensureLoaded();
        return this.lookup();
    }

    /** Looks the id up in the item registry and caches a hit. */
    private Optional<I> lookup() {
        final Item found = BuiltInRegistries.ITEM.getOptional(this.id).orElse(null);
        if (found == null) return Optional.empty();
        final I typed = this.type.cast(found);
        this.item = typed;
        return Optional.of(typed);
    }

    @Override
    public String toString() {
        return "ItemKey[" + this.id + "]";
    }
}
