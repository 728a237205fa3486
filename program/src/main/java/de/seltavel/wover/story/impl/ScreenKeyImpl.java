/*
 * Record that names one entry of the screen registry by its resource key. It can resolve that key
 * to a definition in three contexts: a bootstrap context, a registry access, or a level's registry
 * access. It also hands the key to a screen builder, and passes opening requests to StoryScreens.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.ScreenBuilder;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenKey;
import de.seltavel.wover.story.api.ScreenOpenResult;
import de.seltavel.wover.story.api.ScreenRegistry;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public record ScreenKeyImpl(ResourceKey<ScreenDefinition> key) implements ScreenKey {
    @Override
    public Holder<ScreenDefinition> getHolder(BootstrapContext<?> ctx) {
        // Fails with an exception if the key has not been registered in this bootstrap lookup.
        return ctx.lookup(ScreenRegistry.SCREEN_REGISTRY).getOrThrow(key);
    }

    @Override
    public Holder<ScreenDefinition> getHolder(RegistryAccess access) {
        // Throws if this access lacks the screen registry, and also throws if the key has no
        // entry.
        return access.lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY).getOrThrow(key);
    }

    @Override
    public Optional<ScreenDefinition> get(Level level) {
        // Unlike getHolder, a missing entry yields an empty Optional, but a missing registry still
        // throws.
        return level.registryAccess()
                .lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY)
                .getOptional(key);
    }

    @Override
    public ScreenBuilder bootstrap(BootstrapContext<ScreenDefinition> ctx) {
        // The builder receives both the context and this key.
        return new ScreenBuilder(ctx, this);
    }

    @Override
    public ScreenOpenResult open(ServerPlayer player, boolean force) {
        // The force flag is forwarded unchanged.
        return StoryScreens.open(player, key, force);
    }
}
