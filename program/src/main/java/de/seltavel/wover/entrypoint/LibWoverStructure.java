/*
 * Sets up the structure module when the mod initializes. It loads the pool element type,
 * processor, sign and marker block classes, adds the marker block items to the operator blocks
 * creative tab, and then initializes the structure manager. The datapack side is handled by
 * StructureDatapackRegistryEntrypoint, which also calls StructureManagerImpl.initialize.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.structure.api.markers.SpaceMarkerBlock;
import de.seltavel.wover.structure.api.markers.TerrainMarkerBlock;
import de.seltavel.wover.structure.api.processors.StructureSigns;
import de.seltavel.wover.structure.impl.StructureManagerImpl;
import de.seltavel.wover.structure.impl.pools.StructurePoolElementTypeManagerImpl;
import de.seltavel.wover.structure.impl.processors.StructureProcessorManagerImpl;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.loader.api.WunderInitializer;
import de.seltavel.wunderlib.loader.api.registry.CreativeTabs;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class LibWoverStructure implements WunderInitializer {
    /**
     * Shared ModCore handle for this module, created once when the class loads.
     */
    public static final ModCore C = ModCore.create("wover-structure", "wover");

    @Override
    public void onInitialize() {
        // Calling a static method loads and initializes each class, so whatever static setup these
        // classes hold has run before the creative tab hook refers to the marker blocks.
        StructurePoolElementTypeManagerImpl.ensureStaticallyLoaded();
        StructureProcessorManagerImpl.ensureStaticallyLoaded();
        StructureSigns.ensureStaticallyLoaded();
        TerrainMarkerBlock.ensureStaticallyLoaded();
        SpaceMarkerBlock.ensureStaticallyLoaded();
        // The callback runs whenever the tab's output event fires, not here. It inserts the nine
        // stacks directly after the jigsaw in array order: three terrain kinds, then six space
        // kinds.
        CreativeTabs.modifyOutputEvent(CreativeModeTabs.OP_BLOCKS)
                .register(output -> output.insertAfter(Items.JIGSAW,
                        new ItemStack[]{
                                TerrainMarkerBlock.stackOf(TerrainMarkerBlock.Kind.PLATFORM),
                                TerrainMarkerBlock.stackOf(TerrainMarkerBlock.Kind.EDGE),
                                TerrainMarkerBlock.stackOf(TerrainMarkerBlock.Kind.BOUNDS),
                                SpaceMarkerBlock.stackOf(SpaceMarkerBlock.Kind.WALKABLE),
                                SpaceMarkerBlock.stackOf(SpaceMarkerBlock.Kind.WALL),
                                SpaceMarkerBlock.stackOf(SpaceMarkerBlock.Kind.WINDOW),
                                SpaceMarkerBlock.stackOf(SpaceMarkerBlock.Kind.CEILING),
                                SpaceMarkerBlock.stackOf(SpaceMarkerBlock.Kind.FLOOR),
                                SpaceMarkerBlock.stackOf(SpaceMarkerBlock.Kind.CLEAR)
                        }
                ));
        StructureManagerImpl.initialize();
    }
}
