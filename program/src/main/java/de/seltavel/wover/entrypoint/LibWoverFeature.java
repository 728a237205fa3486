/*
 * Creates the wover-feature ModCore handle and, at mod initialization, forces the placement
 * modifiers and then the feature manager to load.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.feature.impl.FeatureManagerImpl;
import de.seltavel.wover.feature.impl.placed.modifiers.PlacementModifiersImpl;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.loader.api.WunderInitializer;

/**
 * Weaves Features.
 */
public class LibWoverFeature implements WunderInitializer {
    public static final ModCore C = ModCore.create("wover-feature", "wover");

    @Override
    public void onInitialize() {
        // Under Java rules, calling a static method initializes its class, so both classes are
        // loaded at startup.
        PlacementModifiersImpl.ensureStaticInitialization();
        FeatureManagerImpl.ensureStaticInitialization();
    }
}
