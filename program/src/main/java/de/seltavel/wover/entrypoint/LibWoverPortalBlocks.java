/*
 * Loads the built-in portal kinds and models during block classification by touching PortalKinds,
 * PortalKinds.PORTAL and PortalModels for PortalLooks.NETHER.
 */
package de.seltavel.wover.entrypoint;

import de.seltavel.wover.portal.api.PortalKinds;
import de.seltavel.wover.portal.api.PortalLooks;
import de.seltavel.wover.portal.api.PortalModels;
import de.seltavel.wover.block.api.classify.WoverBlocksEntrypoint;

public class LibWoverPortalBlocks implements WoverBlocksEntrypoint {
    @Override
    public void registerClassification() {
        // Bind the built-in kinds and their built-in block-model tuples.
        PortalKinds.ensureLoaded();
        // Reading the id path throws a NullPointerException if PORTAL or its id is still null.
        PortalKinds.PORTAL.id.getPath();
        PortalModels.model(PortalLooks.NETHER);
    }
}
