package de.seltavel.wover.item.impl.classify;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.ApiStatus;

/**
 * The load and seal state of the definition lifecycle.
 */
@ApiStatus.Internal
public final class DefinitionState {
    /**
     * The entrypoint whose {@link Runnable}s load the definitions.
     */
    public static final String LOADER_ENTRYPOINT = "wover.definitions.loader";

    /**
     * Both flags are volatile because they are read without any lock.
     */
    private static volatile boolean loaded;
    private static volatile boolean sealed;

    private DefinitionState() {
    }

    /**
     * @return whether the definitions are marked as loaded
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Runs the loader entrypoints unless the definitions are marked as loaded already.
     */
    public static void ensureLoaded() {
        // Only markLoaded sets this flag. Until it is called, every call runs all loader
        // entrypoints again.
        if (loaded) return;

        FabricLoader.getInstance().getEntrypoints(LOADER_ENTRYPOINT, Runnable.class).forEach(Runnable::run);
    }

    /**
     * Marks the definitions as loaded.
     */
    public static void markLoaded() {
        loaded = true;
    }

    /**
     * @return whether the definitions are sealed already
     */
    public static boolean isSealed() {
        return sealed;
    }

    /**
     * Marks the definitions as sealed, called by the fire.
     */
    public static void markSealed() {
        sealed = true;
    }

    /**
     * Clears the load and seal state.
     */
    public static void reset() {
        // This clears both flags but does not re-run any loader.
        loaded = false;
        sealed = false;
    }
}
