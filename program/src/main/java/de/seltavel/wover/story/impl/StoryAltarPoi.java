package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.impl.block.StoryAltarBlock;
import de.seltavel.wunderlib.poi.api.PoiManager;
import de.seltavel.wunderlib.tag.api.TagManager;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.ApiStatus;

/**
 * The story altar as a point of interest type, so altars can be found through the POI index
 * instead of by walking structure starts.
 */
@ApiStatus.Internal
public final class StoryAltarPoi {
    /**
     * The blocks that count as story altars for the POI type. Filled with every
     * {@link StoryAltarBlock} when block tags bootstrap.
     */
    public static final TagKey<Block> ALTAR_BLOCKS = TagManager.BLOCKS.makeTag(
            LibWoverStory.C, "story_altar_blocks"
    );

    /**
     * Shrines.altarsByPoi filters the POI index by this key.
     */
    public static final ResourceKey<PoiType> KEY = ResourceKey.create(
            Registries.POINT_OF_INTEREST_TYPE,
            LibWoverStory.C.id("story_altar")
    );

    /**
     * Guarded by the class lock through the synchronized register().
     */
    private static boolean registered;

    private StoryAltarPoi() {
    }

    /**
     * Declares the POI type, unless one with its id exists already, and fills its tag. Only the
     * first call does anything.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // An existing type with this id is kept as it is, and the tag subscription below still
        // runs.
        if (!BuiltInRegistries.POINT_OF_INTEREST_TYPE.containsKey(KEY.identifier())) {
            PoiManager.register(KEY.identifier(), Set.of(), 0, 1, ALTAR_BLOCKS);
        }
        TagManager.BLOCKS.bootstrapEvent().subscribe(ctx -> {
            // Walked when tags bootstrap rather than at registration, so altar blocks registered
            // later are included too.
            for (Block block : BuiltInRegistries.BLOCK) {
                // instanceof also matches subclasses of StoryAltarBlock.
                if (block instanceof StoryAltarBlock) ctx.add(ALTAR_BLOCKS, block);
            }
        });
    }
}
