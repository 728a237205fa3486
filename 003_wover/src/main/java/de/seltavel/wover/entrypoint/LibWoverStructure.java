/*
 * Sets up the structure module when the mod loads. Three calls force classes to initialize so that
 * their static fields register pool element types, processors and the terrain marker block and
 * item. It then adds the three marker kinds to the operator blocks creative tab, right after the
 * jigsaw block, and finally initializes the structure manager.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.core.api.ModCore;
import de.seltavel.wover.structure.api.markers.TerrainMarkerBlock;
import de.seltavel.wover.structure.impl.StructureManagerImpl;
import de.seltavel.wover.structure.impl.pools.StructurePoolElementTypeManagerImpl;
import de.seltavel.wover.structure.impl.processors.StructureProcessorManagerImpl;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;

public class LibWoverStructure implements ModInitializer {
    /**
     * TerrainMarkerBlock passes this to BlockRegistry.forMod when it builds its key, so it is read
     * during that class's static initialization.
     */
    public static final ModCore C = ModCore.create("wover-structure", "wover");

    @Override
    public void onInitialize() {
        // Each call only triggers class initialization, so the registrations happen here, during
        // mod initialization, rather than on first use.
        StructurePoolElementTypeManagerImpl.ensureStaticallyLoaded();
        StructureProcessorManagerImpl.ensureStaticallyLoaded();
        TerrainMarkerBlock.ensureStaticallyLoaded();

        // the jigsaw block lives in the op utilities tab; the markers ride along
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.OP_BLOCKS)
                .register(output -> output.insertAfter(
                        Items.JIGSAW,
                        TerrainMarkerBlock.stackOf(TerrainMarkerBlock.Kind.PLATFORM),
                        TerrainMarkerBlock.stackOf(TerrainMarkerBlock.Kind.EDGE),
                        TerrainMarkerBlock.stackOf(TerrainMarkerBlock.Kind.BOUNDS)
                ));

        StructureManagerImpl.initialize();
    }
}
