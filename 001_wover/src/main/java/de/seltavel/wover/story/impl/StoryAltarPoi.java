package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.poi.api.PoiManager;
import de.seltavel.wover.story.impl.block.StoryAltarBlock;
import de.seltavel.wover.tag.api.TagManager;
import de.seltavel.wover.tag.api.event.OnBoostrapTags;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.ApiStatus;

/**
 * The POI type of the story altar, behind every answer to "where is the nearest altar".
 *
 * <p>
 * Its blocks are the {@link #ALTAR_BLOCKS} tag, which is filled with every registered
 * {@link de.seltavel.wover.story.impl.block.StoryAltarBlock}.
 */
@ApiStatus.Internal
public final class StoryAltarPoi {
    /**
     * Filled only by the bootstrap handler in `register`, so the POI matches no block without it.
     */
    public static final TagKey<Block> ALTAR_BLOCKS = TagManager.BLOCKS
            .makeWorldWeaverTag("story_altar_blocks");

    public static final ResourceKey<PoiType> KEY = ResourceKey.create(
            Registries.POINT_OF_INTEREST_TYPE,
            LibWoverStory.C.id("story_altar")
    );

    /**
     * Read and written only inside the synchronized `register`.
     */
    private static boolean registered;

    private StoryAltarPoi() {
    }

    /**
     * Idempotent: later calls do nothing.
     */
    public static synchronized void register() {
        if (registered) return;
        // Set before the work, so a registration that throws is not retried.
        registered = true;

        //If the key is already registered, the existing type is kept.
        if (!BuiltInRegistries.POINT_OF_INTEREST_TYPE.containsKey(KEY.identifier())) {
            // No block states are listed here; the POI's blocks come from `ALTAR_BLOCKS`.
            PoiManager.register(
                    KEY.identifier(),
                    Set.of(),
                    0,
                    1,
                    ALTAR_BLOCKS
            );
        }

        // Runs on each block tag bootstrap and adds every `StoryAltarBlock` registered by then.
        TagManager.BLOCKS.bootstrapEvent().subscribe((OnBoostrapTags) ctx -> {
            for (var block : BuiltInRegistries.BLOCK) {
                if (block instanceof StoryAltarBlock) ctx.add(ALTAR_BLOCKS, block);
            }
        });
    }
}
