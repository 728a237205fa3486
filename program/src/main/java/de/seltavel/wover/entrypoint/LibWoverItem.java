package de.seltavel.wover.entrypoint;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverDataGenEntryPoint;
import de.seltavel.wover.item.api.classify.ItemFactories;
import de.seltavel.wover.item.impl.AutoItemRegistryTagProvider;

import net.fabricmc.api.ModInitializer;

public class LibWoverItem implements ModInitializer {
    public static final ModCore C = ModCore.create("wover-item", "wover");

    /**
     * Loading ItemFactories matters here: until it happens, every ItemFactoryRef.create throws
     * because no resolver is installed.
     */
    @Override
    public void onInitialize() {
        // Hand the item library's auto tag provider to wover-datagen.
        WoverDataGenEntryPoint.registerAutoProvider(AutoItemRegistryTagProvider::new);

        // Load the factory registry, which installs the resolver used by ItemFactoryRef.
        ItemFactories.ensureLoaded();
    }
}
