package de.seltavel.wover.core.impl.condition;

import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * The single place condition tests ask about the environment through.
 * <p>
 * Backed by Fabric unless a {@link Probe} has been installed with {@link #use}.
 */
@ApiStatus.Internal
public final class ConditionEnvironment {
    public interface Probe {
        boolean isModLoaded(String modId);

        boolean isDevelopment();
    }

    /**
     * System property that, when {@code true}, makes {@link #isModLoaded} report
     * every mod as loaded (unless a probe is installed).
     */
    public static final String ASSUME_ALL_MODS_PROPERTY = "wover.assumeAllModsLoaded";

    private static final Probe FABRIC = new Probe() {
        @Override
        public boolean isModLoaded(String modId) {
            return FabricLoader.getInstance().isModLoaded(modId);
        }

        @Override
        public boolean isDevelopment() {
            return FabricLoader.getInstance().isDevelopmentEnvironment();
        }
    };

    /**
     * Volatile so a probe installed on one thread is seen by the others. Callers read it once into
     * a local so the null check and the call use the same probe.
     */
    private static volatile @Nullable Probe override = null;

    private ConditionEnvironment() {
    }

    public static boolean isModLoaded(String modId) {
        Probe probe = override;
        if (probe != null) return probe.isModLoaded(modId);
        // The system property is read on every call and only when no probe is installed.
        // Boolean.getBoolean is true only for "true", ignoring case.
        return Boolean.getBoolean(ASSUME_ALL_MODS_PROPERTY) || FABRIC.isModLoaded(modId);
    }

    public static boolean isDevelopment() {
        Probe probe = override;
        return probe != null ? probe.isDevelopment() : FABRIC.isDevelopment();
    }

    /**
     * A {@link Probe} reporting every mod as loaded; the development state
     * still comes from Fabric.
     */
    public static Probe allMods() {
        // Unlike the system property, this probe takes precedence once it is installed with use().
        return new Probe() {
            @Override
            public boolean isModLoaded(String modId) {
                return true;
            }

            @Override
            public boolean isDevelopment() {
                return FABRIC.isDevelopment();
            }
        };
    }

    /** A canned {@link Probe} for tests: only {@code modIds} are loaded, in the given environment. */
    public static Probe only(Set<String> modIds, boolean development) {
        return new Probe() {
            @Override
            public boolean isModLoaded(String modId) {
                // The set is held by reference, so later changes to it affect the result.
                return modIds.contains(modId);
            }

            @Override
            public boolean isDevelopment() {
                return development;
            }
        };
    }

    /** Installs a canned probe until {@link #reset} is called. */
    @VisibleForTesting
    public static void use(Probe probe) {
        override = probe;
    }

    @VisibleForTesting
    public static void reset() {
        override = null;
    }
}
