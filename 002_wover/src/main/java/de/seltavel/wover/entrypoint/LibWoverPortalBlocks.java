package de.seltavel.wover.entrypoint;

import de.seltavel.wover.block.api.classify.WoverBlocksEntrypoint;
import de.seltavel.wover.portal.api.PortalKinds;
import de.seltavel.wover.portal.api.PortalLooks;
import de.seltavel.wover.portal.api.PortalModels;

/**
 * Loads the portal block kinds and registers the model of the nether look.
 */
public class LibWoverPortalBlocks implements WoverBlocksEntrypoint {
    @Override
    public void registerClassification() {
        PortalKinds.ensureLoaded();
        // Reading the field triggers PortalKinds' static initialisation if it has not run yet; the
        // returned path is discarded.
        PortalKinds.PORTAL.id.getPath();

        PortalModels.model(PortalLooks.NETHER);
    }
}
