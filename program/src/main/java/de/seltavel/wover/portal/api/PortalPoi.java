package de.seltavel.wover.portal.api;

import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wunderlib.poi.api.PoiManager;
import de.seltavel.wunderlib.poi.api.WunderPoiType;
import de.seltavel.wunderlib.tag.api.TagManager;
import de.seltavel.wunderlib.tag.api.event.OnBoostrapTags;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.ApiStatus;

/**
 * The point of interest type of the portal blocks, backed by the
 * {@linkplain PortalPoi#PORTAL_BLOCKS portal blocks} tag.
 */
public final class PortalPoi {
    /**
     * Every portal block.
     */
    public static final TagKey<Block> PORTAL_BLOCKS =
            TagManager.BLOCKS.makeTag(LibWoverPortal.C, "portal_blocks");

    public static final ResourceKey<PoiType> KEY = ResourceKey.create(
            Registries.POINT_OF_INTEREST_TYPE,
            LibWoverPortal.C.id("portal")
    );

    /**
     * Null before register() and also when the id was already registered.
     */
    private static WunderPoiType type;

    private PortalPoi() {
    }

    /**
     * Registers the portal POI type, unless its id is already taken, and fills the
     * {@link #PORTAL_BLOCKS} tag with every {@link WoverPortalBlock}.
     */
    @ApiStatus.Internal
    public static synchronized void register() {
        // Returns early once a type was registered by an earlier call.
        if (type != null) return;

        // Skipped when the id is already in the registry; the type then stays null, but the tag is
        // still filled below.
        type = BuiltInRegistries.POINT_OF_INTEREST_TYPE.containsKey(KEY.identifier())
               ? null
               : PoiManager.register(KEY.identifier(), Set.of(), 0, 1, PORTAL_BLOCKS);

        TagManager.BLOCKS.bootstrapEvent().subscribe((OnBoostrapTags) ctx -> {
            // Runs at tag bootstrap, so every portal block registered by then is added to the tag.
            for (Block b : BuiltInRegistries.BLOCK) {
                if (b instanceof WoverPortalBlock) ctx.add(PORTAL_BLOCKS, b);
            }
        });
    }

    /**
     * The registered type, or {@code null} when the identifier was already registered.
     */
    public static WunderPoiType type() {
        // Callers must handle null.
        return type;
    }
}
