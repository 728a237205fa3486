/*
 * Datapack registry entrypoint for structures: it initializes pools, SDF shapes and SDF materials,
 * and then the structure manager and structure sets.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.structure.api.sdf.SdfMaterialRegistry;
import de.seltavel.wover.structure.api.sdf.SdfShapeRegistry;
import de.seltavel.wover.structure.impl.StructureManagerImpl;
import de.seltavel.wover.structure.impl.pools.StructurePoolManagerImpl;
import de.seltavel.wover.structure.impl.sets.StructureSetManagerImpl;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryEntrypoint;

public class StructureDatapackRegistryEntrypoint implements DatapackRegistryEntrypoint {
    @Override
    public void registerDatapackRegistries() {
        StructurePoolManagerImpl.initialize();
        SdfShapeRegistry.initialize();
        SdfMaterialRegistry.initialize();
        // LibWoverStructure.onInitialize also calls this, so the manager's initialize is reached
        // from both the mod path and the datapack path.
        StructureManagerImpl.initialize();
        StructureSetManagerImpl.initialize();
    }
}
