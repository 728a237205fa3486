package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.events.api.Event;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.story.impl.ButtonRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * The {@link ButtonDefinition} data pack registry.
 */
public class ButtonRegistry {
    /**
     * Event fired when the button registry is bootstrapped
     */
    public static final Event<OnBootstrapRegistry<ButtonDefinition>> BOOTSTRAP_BUTTONS = ButtonRegistryImpl.BOOTSTRAP_BUTTONS;

    /**
     * The button registry
     */
    public static final ResourceKey<Registry<ButtonDefinition>> BUTTON_REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverStory.C.id("wover/button")
    );

    /**
     * Codec for keys used in the button registry
     */
    public static final Codec<ResourceKey<ButtonDefinition>> KEY_CODEC = ResourceKey.codec(BUTTON_REGISTRY);

    /**
     * Holds only constants and static helpers and is never instantiated.
     */
    private ButtonRegistry() {
    }

    /**
     * Creates the registry key for id. ButtonKeys wraps the result for bootstrap and lookups.
     */
    public static ResourceKey<ButtonDefinition> createKey(Identifier id) {
        return ButtonRegistryImpl.createKey(id);
    }
}
