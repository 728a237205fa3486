package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.events.api.Event;
import de.seltavel.wover.events.api.types.OnBootstrapRegistry;
import de.seltavel.wover.story.impl.DialogRegistryImpl;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * This is the registry facade to interact with dialogs. It holds the key and registry
 * definitions for dialogs.
 */
public class DialogRegistry {
    /**
     * The bootstrap event for dialogs. It allows you to register dialogs from code, see
     * also {@link #createKey(Identifier)}.
     */
    public static final Event<OnBootstrapRegistry<DialogDefinition>> BOOTSTRAP_DIALOGS =
            DialogRegistryImpl.BOOTSTRAP_DIALOGS;

    /**
     * The registry key for the dialog registry.
     */
    public static final ResourceKey<Registry<DialogDefinition>> DIALOG_REGISTRY =
            DatapackRegistryBuilder.createRegistryKey(LibWoverStory.C.id("wover/dialog"));

    /**
     * The codec for a dialog key.
     */
    public static final Codec<ResourceKey<DialogDefinition>> KEY_CODEC = ResourceKey.codec(DIALOG_REGISTRY);

    /**
     * Static members only, no instances.
     */
    private DialogRegistry() {
    }

    /**
     * Creates a key to a dialog. Usually you use {@link DialogKey#bootstrap(BootstrapContext)},
     * when directly reading from json you can use this resource key.
     *
     * @param id the id, usually: {@code mod_id:dialog_name}
     *
     * @return the resource key
     */
    public static ResourceKey<DialogDefinition> createKey(Identifier id) {
        // Only builds the key, nothing is registered by this. Looking up a key whose id no
        // datapack or bootstrap code defines yields nothing later. Code-side dialogs usually go
        // through DialogKeys, which wraps this key.
        return DialogRegistryImpl.createKey(id);
    }
}
