/*
 * Sets up a datapack registry of button definitions, decoded with ButtonDefinition.CODEC, whose
 * bootstrap step hands its context to every listener of BOOTSTRAP_BUTTONS. initialize registers
 * it, and createKey builds the keys that listeners register their buttons under.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.ButtonRegistry;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wunderlib.events.api.types.OnBootstrapRegistry;
import de.seltavel.wunderlib.events.impl.EventImpl;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class ButtonRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<ButtonDefinition>> BOOTSTRAP_BUTTONS = new EventImpl<>(
            "BOOTSTRAP_BUTTONS"
    );

    /**
     * Given to the registry builder as the bootstrap callback; each BOOTSTRAP_BUTTONS listener
     * receives the same context.
     */
    private static void onBootstrap(BootstrapContext<ButtonDefinition> ctx) {
        BOOTSTRAP_BUTTONS.emit(c -> c.bootstrap(ctx));
    }

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // A second call returns here, so the registry is handed to the builder only once.
        if (didInit) return;
        didInit = true;
        DatapackRegistryBuilder.register(
                ButtonRegistry.BUTTON_REGISTRY,
                ButtonDefinition.CODEC,
                ButtonRegistryImpl::onBootstrap
        );
    }

    /**
     * Builds a key for a button.
     *
     * @param id the button identifier
     * @return the key, to register from {@link #BOOTSTRAP_BUTTONS}
     */
    public static ResourceKey<ButtonDefinition> createKey(Identifier id) {
        return ResourceKey.create(ButtonRegistry.BUTTON_REGISTRY, id);
    }
}
