package de.seltavel.wover.story.api;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.story.impl.DialogKeyImpl;

import net.minecraft.resources.Identifier;

/**
 * Utility class for creating dialog keys.
 */
public class DialogKeys {
    /**
     * Static factory methods only, no instances.
     */
    private DialogKeys() {
    }

    /**
     * Returns a dialog key with the given id, to be registered via
     * {@link DialogKey#bootstrap(BootstrapContext)}.
     *
     * @param id the id
     *
     * @return the dialog key
     */
    public static DialogKey dialog(Identifier id) {
        // Each call wraps a new key object. Keys built from the same id still point to the same
        // registry entry, since ResourceKey equality is by registry and location.
        return new DialogKeyImpl(DialogRegistry.createKey(id));
    }

    /**
     * Returns a dialog key for the given mod, to be registered via
     * {@link DialogKey#bootstrap(BootstrapContext)}.
     *
     * @param modCore the mod core
     * @param path    the path
     *
     * @return the dialog key
     */
    public static DialogKey dialog(ModCore modCore, String path) {
        // Builds the id through modCore.id(path) and then behaves exactly like dialog(Identifier).
        return dialog(modCore.id(path));
    }
}
