package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Typed handle to a {@link ScreenDefinition}: the entry point for opening a screen.
 */
public interface ScreenKey {
    ResourceKey<ScreenDefinition> key();

    /**
     * Resolves through the bootstrap context, for use while the registry is being built.
     */
    Holder<ScreenDefinition> getHolder(BootstrapContext<?> context);

    /**
     * Resolves through live registry access once the registries are loaded.
     */
    Holder<ScreenDefinition> getHolder(RegistryAccess access);

    Optional<ScreenDefinition> get(Level level);

    ScreenBuilder bootstrap(BootstrapContext<ScreenDefinition> context);

    /**
     * Opens this screen for the player; same as {@link #open(ServerPlayer, boolean)} with
     * {@code force} set to {@code false}.
     */
    default ScreenOpenResult open(ServerPlayer player) {
        return this.open(player, false);
    }

    /**
     * QUEUED is accepted as well as OPENED, so callers should test accepted() rather than compare
     * against OPENED.
     */
    ScreenOpenResult open(ServerPlayer player, boolean force);
}
