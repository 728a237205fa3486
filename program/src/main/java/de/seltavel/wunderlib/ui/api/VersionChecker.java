package de.seltavel.wunderlib.ui.api;

import java.util.ArrayList;
import java.util.List;

import de.seltavel.wunderlib.core.api.ModCore;

/**
 * Keeps the mods whose versions are checked; the client shows what the check finds.
 */
public final class VersionChecker {
    private static final List<ModCore> MODS = new ArrayList<>();

    private VersionChecker() {
    }

    public static void registerMod(ModCore mod) {
        MODS.add(mod);
        mod.LOG.info("Registered {} with the version checker", mod.modId);
    }
}
