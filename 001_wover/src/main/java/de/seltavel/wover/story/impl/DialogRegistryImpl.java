package de.seltavel.wover.story.impl;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.events.impl.EventImpl;
import de.seltavel.wover.story.api.DialogDefinition;
import de.seltavel.wover.story.api.DialogRegistry;

import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/**
 * Registers the dialog datapack registry and emits {@link #BOOTSTRAP_DIALOGS} when it is
 * bootstrapped.
 */
public class DialogRegistryImpl {
    public static final EventImpl<OnBootstrapRegistry<DialogDefinition>> BOOTSTRAP_DIALOGS = new EventImpl<>(
            "BOOTSTRAP_DIALOGS");

    private static void onBootstrap(BootstrapContext<DialogDefinition> ctx) {
        // Every listener gets the same context, so all of them add dialogs to the one registry
        // being built.
        BOOTSTRAP_DIALOGS.emit(c -> c.bootstrap(ctx));
    }

    private static boolean didInit = false;

    @ApiStatus.Internal
    public static void initialize() {
        // Second and later calls return here and do not register again.
        if (didInit) return;
        didInit = true;

        DatapackRegistryBuilder.register(
                DialogRegistry.DIALOG_REGISTRY,
                DialogDefinition.CODEC,
                DialogRegistryImpl::onBootstrap
        );
    }

    /** Creates a key in the dialog registry. */
    public static ResourceKey<DialogDefinition> createKey(Identifier id) {
        // Only builds the key; it does not check that a dialog with this id exists.
        return ResourceKey.create(DialogRegistry.DIALOG_REGISTRY, id);
    }
}
