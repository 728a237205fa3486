package de.seltavel.wover.item.impl.classify;

import de.seltavel.wover.item.api.classify.DefinitionContext;

import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.ApiStatus;

/**
 * Holds the {@link DefinitionContext} factory, which can be installed only once.
 */
@ApiStatus.Internal
public final class DefinitionContexts {
    /**
     * Both are set together by install and never cleared, so a non-null opener means closer is set
     * as well.
     */
    private static Function<Boolean, DefinitionContext> opener;
    private static Consumer<DefinitionContext> closer;

    private DefinitionContexts() {
    }

    /**
     * Installs the factory.
     *
     * @throws IllegalStateException when a factory is installed already
     */
    public static synchronized void install(
            Function<Boolean, DefinitionContext> open,
            Consumer<DefinitionContext> close
    ) {
        // Installation is one-shot: a second call throws even when it passes the same functions.
        if (opener != null) {
            throw new IllegalStateException("The definition context factory is installed already");
        }

        opener = open;
        closer = close;
    }

    /**
     * Opens a registration context.
     *
     * @param fileBacked whether the registrations are loaded from a definition file
     * @return the context
     */
    public static DefinitionContext open(boolean fileBacked) {
        ensureInstalled();
        return opener.apply(fileBacked);
    }

    /**
     * Closes a context opened with {@link #open(boolean)}.
     *
     * @param ctx the context
     */
    public static void close(DefinitionContext ctx) {
        ensureInstalled();
        closer.accept(ctx);
    }

    private static void ensureInstalled() {
        // Initializing DefinitionContext runs its static initializer. If that does not install a
        // factory, opener stays null and the apply or accept call after this throws
        // NullPointerException.
        if (opener != null) return;
        try {
            //Forces the initialization of the DefinitionContext class
            Class.forName(DefinitionContext.class.getName(), true, DefinitionContext.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
