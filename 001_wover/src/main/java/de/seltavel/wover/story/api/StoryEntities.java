/*
 * Builds the story NPC and wisp entity types, registers each with the built-in entity registry,
 * and attaches default attributes, all while the class's static fields initialize. Calling
 * initialize is what triggers that loading, so it must run before either type is used.
 */
package de.seltavel.wover.story.api;

import de.seltavel.wover.entrypoint.LibWoverStory;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * The story entity types: {@link StoryNpc} and {@link StoryWisp}.
 */
public final class StoryEntities {
    public static final Identifier STORY_NPC_ID = LibWoverStory.C.id("story_npc");

    /**
     * Static fields initialize in textual order, so STORY_NPC_ID must stay declared above this
     * line, or register() would read it as null.
     */
    public static final EntityType<StoryNpc> STORY_NPC = register();

    // The wisp uses the same attributes as StoryNpc.
    public static final Identifier STORY_WISP_ID = LibWoverStory.C.id("story_wisp");

    /**
     * The same ordering rule applies here: STORY_WISP_ID has to be declared before this field.
     */
    public static final EntityType<StoryWisp> STORY_WISP = registerWisp();

    private StoryEntities() {
    }

    private static EntityType<StoryNpc> register() {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, STORY_NPC_ID);
        EntityType<StoryNpc> type = EntityType.Builder.of(StoryNpc::new, MobCategory.MISC)
                .sized(0.6f, 1.95f)
                .eyeHeight(1.62f)
                .clientTrackingRange(10)
                .updateInterval(3)
                .build(key);
        // This uses the same identifier that built the resource key, so the registry entry and the
        // type's key agree.
        Registry.register(BuiltInRegistries.ENTITY_TYPE, STORY_NPC_ID, type);
        FabricDefaultAttributeRegistry.register(type, StoryNpc.createAttributes());
        return type;
    }

    private static EntityType<StoryWisp> registerWisp() {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, STORY_WISP_ID);
        // The hitbox and eye height match the NPC's, and fireImmune is the only builder setting
        // that differs.
        EntityType<StoryWisp> type = EntityType.Builder.of(StoryWisp::new, MobCategory.MISC)
                .sized(0.6f, 1.95f)
                .eyeHeight(1.62f)
                .fireImmune()
                .clientTrackingRange(10)
                .updateInterval(3)
                .build(key);
        Registry.register(BuiltInRegistries.ENTITY_TYPE, STORY_WISP_ID, type);
        FabricDefaultAttributeRegistry.register(type, StoryNpc.createAttributes());
        return type;
    }

    /** Forces the class to load, and both types to register. */
    public static void initialize() {
    }
}
