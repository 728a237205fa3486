/*
 * Wraps a key in the dialog registry and resolves it in three settings: a datapack bootstrap
 * context, a full registry access, and a level's registries. Both holder lookups throw when the
 * key is absent, while get returns empty instead. Building and opening hand this same key on to
 * DialogBuilder and StoryDialogs.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.DialogBuilder;
import de.seltavel.wover.story.api.DialogDefinition;
import de.seltavel.wover.story.api.DialogKey;
import de.seltavel.wover.story.api.DialogOpenResult;
import de.seltavel.wover.story.api.DialogRegistry;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.ApiStatus;

/**
 * A {@link DialogKey} backed by a key in the dialog registry.
 *
 * @param key The registry id of the dialog.
 */
@ApiStatus.Internal
public record DialogKeyImpl(ResourceKey<DialogDefinition> key) implements DialogKey {

    @Override
    public Holder<DialogDefinition> getHolder(BootstrapContext<?> ctx) {
        // Goes through the bootstrap lookup so it works while the dialog registry is still being
        // built; getOrThrow throws if the key is not registered.
        return ctx
                .lookup(DialogRegistry.DIALOG_REGISTRY)
                .getOrThrow(key);
    }

    @Override
    public Holder<DialogDefinition> getHolder(RegistryAccess access) {
        return access
                .lookupOrThrow(DialogRegistry.DIALOG_REGISTRY)
                .getOrThrow(key);
    }

    @Override
    public Optional<DialogDefinition> get(Level level) {
        // Only a missing key gives empty here; lookupOrThrow still throws if the level has no
        // dialog registry at all.
        return level
                .registryAccess()
                .lookupOrThrow(DialogRegistry.DIALOG_REGISTRY)
                .getOptional(key);
    }

    @Override
    public DialogBuilder bootstrap(BootstrapContext<DialogDefinition> ctx) {
        // The builder receives this key, so whatever it builds is tied to this key.
        return new DialogBuilder(ctx, this);
    }

    @Override
    public DialogOpenResult open(ServerPlayer player, boolean force) {
        return StoryDialogs.open(player, key, force);
    }
}
