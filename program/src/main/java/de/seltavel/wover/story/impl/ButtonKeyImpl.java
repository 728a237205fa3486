/*
 * Wraps a button's ResourceKey and resolves it against the button registry from a bootstrap
 * context, a registry access or a level. Both getHolder variants throw when the entry is absent.
 * get returns empty for a missing entry, and bootstrap hands this key to a new ButtonBuilder.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.ButtonBuilder;
import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.ButtonKey;
import de.seltavel.wover.story.api.ButtonRegistry;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record ButtonKeyImpl(ResourceKey<ButtonDefinition> key) implements ButtonKey {
    @Override
    public Holder<ButtonDefinition> getHolder(BootstrapContext<?> ctx) {
        return ctx.lookup(ButtonRegistry.BUTTON_REGISTRY).getOrThrow(key);
    }

    @Override
    public Holder<ButtonDefinition> getHolder(RegistryAccess access) {
        return access.lookupOrThrow(ButtonRegistry.BUTTON_REGISTRY).getOrThrow(key);
    }

    @Override
    public Optional<ButtonDefinition> get(Level level) {
        // Only a missing entry yields empty here, because a missing registry still throws from
        // lookupOrThrow.
        return level.registryAccess().lookupOrThrow(ButtonRegistry.BUTTON_REGISTRY).getOptional(key);
    }

    @Override
    public ButtonBuilder bootstrap(BootstrapContext<ButtonDefinition> ctx) {
        return new ButtonBuilder(ctx, this);
    }
}
