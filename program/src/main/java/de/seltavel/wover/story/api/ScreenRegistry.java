/*
 * Exposes the datapack registry for screen definitions: its registry key, a codec for keys within
 * it, the bootstrap event forwarded from ScreenRegistryImpl, and a key factory that delegates to
 * that same class.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.ScreenRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class ScreenRegistry {
    /**
     * Holds the same event object as ScreenRegistryImpl.BOOTSTRAP_SCREENS, so listeners added
     * through either field reach one event.
     */
    public static final Event<OnBootstrapRegistry<ScreenDefinition>> BOOTSTRAP_SCREENS = ScreenRegistryImpl.BOOTSTRAP_SCREENS;
    public static final ResourceKey<Registry<ScreenDefinition>> SCREEN_REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverStory.C.id("wover/screen")
    );
    /**
     * Encodes a key as its identifier and turns every decoded identifier into a key within
     * SCREEN_REGISTRY.
     */
    public static final Codec<ResourceKey<ScreenDefinition>> KEY_CODEC = ResourceKey.codec(SCREEN_REGISTRY);

    private ScreenRegistry() {
    }

    /**
     * Create a key for a Screen at this id. Definitions are provided via a datapack.
     */
    public static ResourceKey<ScreenDefinition> createKey(Identifier id) {
        return ScreenRegistryImpl.createKey(id);
    }
}
