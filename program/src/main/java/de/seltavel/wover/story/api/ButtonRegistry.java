package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.ButtonRegistryImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.Event;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Data driven buttons, held in a datapack registry of {@link ButtonDefinition}s.
 */
public class ButtonRegistry {

    /**
     * Fired to bootstrap the button registry.
     */
    public static final Event<OnBootstrapRegistry<ButtonDefinition>> BOOTSTRAP_BUTTONS = ButtonRegistryImpl.BOOTSTRAP_BUTTONS;

    private ButtonRegistry() {}


    /**
     * The datapack registry of button definitions.
     */
    public static final ResourceKey<Registry<ButtonDefinition>> BUTTON_REGISTRY = DatapackRegistryBuilder.createRegistryKey(
            LibWoverStory.C.id("wover/button")
    );

    /**
     * Reads an id as a key into BUTTON_REGISTRY and writes a key back as its id.
     */
    public static final Codec<ResourceKey<ButtonDefinition>> KEY_CODEC = ResourceKey.codec(BUTTON_REGISTRY);

    /**
     * Creates the resource key of a button definition.
     *
     * @param id the id of the button
     */
    public static ResourceKey<ButtonDefinition> createKey(Identifier id) {
        // Creating a key does not check that the button exists.
        return ButtonRegistryImpl.createKey(id);
    }

}
