/*
 * Names a block by id and expected class, fetches it from the built-in block registry on demand,
 * and caches the typed block after the first successful lookup. When a lookup fails before
 * definitions are loaded, loading is triggered once and the lookup retried. After that, block()
 * throws while the block is still missing, whereas optional() returns empty and remembers absence
 * only once definitions are sealed. defineAs() starts a BlockDefinition for this key.
 */
package de.seltavel.wover.block.api.classify;

import de.seltavel.wover.block.api.BlockDefinition;
import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.item.api.classify.DefinitionContext;
import de.seltavel.wover.item.impl.classify.DefinitionState;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The stable id of a block that may not be registered yet. The block is
 * looked up on demand and cached once found.
 */
public final class BlockKey<B extends Block> {
    public final Identifier id;
    public final Class<B> type;

    public final BlockRegistry registry;
    /**
     * Set by lookup() on success and never cleared afterwards.
     */
    private @Nullable B block;
    /**
     * Set only once definitions are sealed, when a missing block can no longer appear.
     */
    private boolean absent;

    public BlockKey(BlockRegistry registry, Identifier id, Class<B> type) {
        this.registry = registry;
        this.id = id;
        this.type = type;
    }

    /**
     * Starts a definition of this block.
     */
    public BlockDefinition<B> defineAs(DefinitionContext ctx, Kind kind, MaterialInstance material) {
        return new BlockDefinition<>(ctx, this, kind, material);
    }

    /** @throws IllegalStateException if the block does not exist. */
    public B block() {
        // The error message tells apart sealed, loaded but not sealed, and not loaded at all.
        B cached = block;
        if (cached != null) return cached;
        return lookupLoading().orElseThrow(() -> new IllegalStateException(
                DefinitionState.isSealed()
                        ? "Block " + id + " is not registered"
                        : DefinitionState.isLoaded()
                        ? "Block " + id + " is not registered (yet): runtime definitions are made when the registries freeze"
                        : "block definitions not loaded yet: " + id));
    }

    public Optional<B> optional() {
        B cached = block;
        if (cached != null) return Optional.of(cached);
        if (absent) return Optional.empty();

        Optional<B> found = lookupLoading();
        if (found.isPresent()) return found;
        // Loading was already attempted in lookupLoading(); if definitions are still not loaded,
        // the call came too early and throws rather than returning empty.
        if (!DefinitionState.isLoaded()) {
            throw new IllegalStateException("block definitions not loaded yet: " + id);
        }
        // Absence is only remembered once definitions are sealed; before that
        // the block can still be registered.
        if (DefinitionState.isSealed()) absent = true;
        return Optional.empty();
    }

    public boolean isPresent() {
        return optional().isPresent();
    }

    private Optional<B> lookupLoading() {
        Optional<B> found = lookup();
        // Loading is triggered only when the first lookup fails and definitions are not loaded
        // yet.
        if (found.isPresent() || DefinitionState.isLoaded()) return found;
        DefinitionState.ensureLoaded();
        return lookup();
    }

    private Optional<B> lookup() {
        Block found = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (found == null) return Optional.empty();
        // Throws ClassCastException when the registered block is not of the key's class; only a
        // block that casts is cached.
        B typed = type.cast(found);
        block = typed;
        return Optional.of(typed);
    }

    @Override
    public String toString() {
        return "BlockKey[" + id + "]";
    }
}
