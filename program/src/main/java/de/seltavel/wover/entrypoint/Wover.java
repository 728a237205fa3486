package de.seltavel.wover.entrypoint;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.loader.api.WunderInitializer;
import de.seltavel.wunderlib.ui.api.VersionChecker;

/**
 * Common entrypoint of wover; registers the mod with the version checker.
 */
public class Wover implements WunderInitializer {
    /**
     * Unlike the module cores, this one is created from the mod id alone. The version checker and
     * the config screen both use it.
     */
    public static final ModCore C = ModCore.create("wover");

    @Override
    public void onInitialize() {
        VersionChecker.registerMod(C);
    }
}
