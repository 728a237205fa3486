/*
 * Declares the tag keys the story systems look up: one item tag, five block tags and one entity
 * type tag, each with its id built by LibWoverStory.C.id.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.entrypoint.LibWoverStory;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The data tags the story systems read.
 */
public final class StoryTags {
    /**
     * These are only keys; data tag files decide which entries belong, so members change without
     * code changes.
     */
    public static final TagKey<Item> WISP_LIGHTS = TagKey.create(
            Registries.ITEM, LibWoverStory.C.id("wisp_lights"));

    public static final TagKey<Block> BEAUTIFUL = TagKey.create(
            Registries.BLOCK, LibWoverStory.C.id("beautiful"));
    public static final TagKey<Block> UGLY = TagKey.create(
            Registries.BLOCK, LibWoverStory.C.id("ugly"));

    public static final TagKey<Block> HOME_PLANTS = TagKey.create(
            Registries.BLOCK, LibWoverStory.C.id("home_plants"));

    public static final TagKey<Block> HOME_WINDOWS = TagKey.create(
            Registries.BLOCK, LibWoverStory.C.id("home_windows"));

    public static final TagKey<Block> HOME_BARE = TagKey.create(
            Registries.BLOCK, LibWoverStory.C.id("home_bare"));

    /**
     * Keyed on the entity type registry, so it groups kinds of entity rather than blocks like the
     * other home tags.
     */
    public static final TagKey<EntityType<?>> HOME_DECOR_ENTITIES = TagKey.create(
            Registries.ENTITY_TYPE, LibWoverStory.C.id("home_decor_entities"));

    /**
     * The private constructor means the class only holds constants and has no instances.
     */
    private StoryTags() {
    }
}
