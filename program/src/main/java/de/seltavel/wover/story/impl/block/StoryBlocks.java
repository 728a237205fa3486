package de.seltavel.wover.story.impl.block;

import de.seltavel.wover.entrypoint.LibWoverStory;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.ApiStatus;

/** Wover-owned server block registrations for the story layer. */
@ApiStatus.Internal
public final class StoryBlocks {
    /** Every block that may host a vessel. */
    public static final Set<Block> VESSEL_BLOCKS = new HashSet<>();

    /** The vessel block-entity type. */
    public static final BlockEntityType<VesselBlockEntity> VESSEL_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            LibWoverStory.C.id("story_vessel"),
            new BlockEntityType<>(VesselBlockEntity::new, VESSEL_BLOCKS)
    );

    /**
     * Static holder only. VESSEL_ENTITY is registered when this class loads, so initialize() has
     * an empty body and only forces that load at the caller's chosen time.
     */
    private StoryBlocks() {}

    /** Loads this class, registering the entity type. */
    public static void initialize() {
    }
}
