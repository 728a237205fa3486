package example;

import de.seltavel.wover.datagen.api.WoverDataGenEntryPoint;
import de.seltavel.wunderlib.core.api.ModCore;

/** The sample mod's data generation: wover's providers for the mod's namespace. */
public final class ExampleDatagen extends WoverDataGenEntryPoint {
    @Override
    protected ModCore modCore() {
        return ExampleBlocks.C;
    }
}
