package de.seltavel.wover.story.api;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wunderlib.loader.api.registry.DefaultAttributeRegistry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Registration holder for the {@link StoryNpc} and {@link StoryWisp} entity
 * types. Both use the {@link StoryNpc} attributes.
 */
public final class StoryEntities {
    /** Namespaced id of the Story NPC entity type. */
    public static final Identifier STORY_NPC_ID = LibWoverStory.C.id("story_npc");

    /** The Story NPC entity type (attributes wired at registration). */
    public static final EntityType<StoryNpc> STORY_NPC = register();

    /** The wisp entity type - the same body size as the Story NPC, fire-immune. */
    public static final net.minecraft.resources.Identifier STORY_WISP_ID =
            LibWoverStory.C.id("story_wisp");
    /**
     * Static fields initialise in textual order. Each id must stay declared above its entity type,
     * because register and registerWisp read it, and it would still be null if declared later.
     */
    public static final EntityType<StoryWisp> STORY_WISP = registerWisp();

    /**
     * Registration holder only; never instantiated.
     */
    private StoryEntities() {}

    private static EntityType<StoryNpc> register() {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, STORY_NPC_ID);

        // Same size, eye height, tracking range and update interval as the wisp.
        EntityType<StoryNpc> type = EntityType.Builder
                .of(StoryNpc::new, MobCategory.MISC)
                .sized(0.6f, 1.8f)
                .eyeHeight(1.62f)
                .clientTrackingRange(10)
                .updateInterval(3)
                .build(key);

        // This runs during static initialisation, so initialize must be called while the built-in
        // registries still accept new entries.
        Registry.register(BuiltInRegistries.ENTITY_TYPE, STORY_NPC_ID, type);
        // The attributes are registered for the type just built so the mob can be created with its
        // default attributes.
        DefaultAttributeRegistry.register(type, StoryNpc::createAttributes);
        return type;
    }

    private static EntityType<StoryWisp> registerWisp() {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, STORY_WISP_ID);

        // The only builder difference from the NPC type is fireImmune.
        EntityType<StoryWisp> type = EntityType.Builder
                .of(StoryWisp::new, MobCategory.MISC)
                .sized(0.6f, 1.8f)
                .eyeHeight(1.62f)
                .fireImmune()
                .clientTrackingRange(10)
                .updateInterval(3)
                .build(key);

        Registry.register(BuiltInRegistries.ENTITY_TYPE, STORY_WISP_ID, type);
        // The wisp reuses the StoryNpc attribute supplier rather than its own.
        DefaultAttributeRegistry.register(type, StoryNpc::createAttributes);
        return type;
    }

    /**
     * Forces this holder class (and so both entity-type registrations above) to
     * be loaded. A no-op call - the work happens in the static initializer on
     * first touch.
     */
    public static void initialize() {
        // intentionally empty: triggers the static initializers above
    }
}
