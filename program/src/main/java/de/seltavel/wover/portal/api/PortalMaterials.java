package de.seltavel.wover.portal.api;

import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.block.api.classify.Material;
import de.seltavel.wover.block.api.classify.MaterialInstance;
import de.seltavel.wover.block.api.classify.MaterialValues;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

/**
 * The materials of the portal blocks.
 */
public final class PortalMaterials {
    /**
     * The material of a portal surface: unbreakable, with glass sounds and no map
     * color.
     */
    public static final MaterialInstance PORTAL = Material.NONE
            .instance(LibWoverPortal.C, "portal")
            .value(MaterialValues.STRENGTH, -1F, 3_600_000F)
            .value(MaterialValues.SOUND, SoundType.GLASS)
            .value(MaterialValues.MAP_COLOR, MapColor.NONE)
            .register();

    /**
     * Holds only PORTAL. The material is registered when this class is first initialized, which
     * ensureLoaded() triggers.
     */
    private PortalMaterials() {
    }

    /**
     * Forces this class, and with it {@link #PORTAL}, to be initialized.
     */
    public static void ensureLoaded() {
    }
}
