/*
 * Exposes the datapack registry for screen definitions, namely its registry key, a codec for keys
 * in it, the bootstrap event and key creation, forwarding the event and key creation to
 * ScreenRegistryImpl.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.events.api.Event;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.story.impl.ScreenRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Datapack registry for {@link ScreenDefinition}s.
 */
public class ScreenRegistry {
    /**
     * Holds the very instance from ScreenRegistryImpl, so listeners added through either class
     * reach the same event.
     */
    public static final Event<OnBootstrapRegistry<ScreenDefinition>> BOOTSTRAP_SCREENS = ScreenRegistryImpl.BOOTSTRAP_SCREENS;

    public static final ResourceKey<Registry<ScreenDefinition>> SCREEN_REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverStory.C.id("wover/screen")
    );

    /**
     * Reads and writes keys as identifiers bound to SCREEN_REGISTRY; ScreenDefinition uses it for
     * its back field.
     */
    public static final Codec<ResourceKey<ScreenDefinition>> KEY_CODEC = ResourceKey.codec(SCREEN_REGISTRY);

    private ScreenRegistry() {
    }

    public static ResourceKey<ScreenDefinition> createKey(Identifier id) {
        return ScreenRegistryImpl.createKey(id);
    }
}
