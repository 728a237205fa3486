/*
 * Registers the button registry as a datapack registry, pairing it with the button codec and a
 * bootstrap callback that passes the bootstrap context to every BOOTSTRAP_BUTTONS listener.
 * createKey builds keys inside that same registry.
 */
package de.seltavel.wover.story.impl;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.events.impl.EventImpl;
import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.ButtonRegistry;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class ButtonRegistryImpl {
    /**
     * Listeners receive the bootstrap context, so they can add their buttons to the registry while
     * it is bootstrapped.
     */
    public static final EventImpl<OnBootstrapRegistry<ButtonDefinition>> BOOTSTRAP_BUTTONS =
            new EventImpl<>("BOOTSTRAP_BUTTONS");


    private static void onBootstrap(BootstrapContext<ButtonDefinition> ctx) {
        BOOTSTRAP_BUTTONS.emit(c -> c.bootstrap(ctx));
    }

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // A second call returns here, so the registry is handed to DatapackRegistryBuilder only
        // once.
        if (didInit) return;
        didInit = true;

        DatapackRegistryBuilder.register(
                ButtonRegistry.BUTTON_REGISTRY,
                ButtonDefinition.CODEC,
                ButtonRegistryImpl::onBootstrap
        );
    }

    public static ResourceKey<ButtonDefinition> createKey(Identifier id) {
        return ResourceKey.create(ButtonRegistry.BUTTON_REGISTRY, id);
    }
}
