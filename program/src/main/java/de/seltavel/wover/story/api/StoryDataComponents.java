/*
 * Registers the story module's item data component types, and one component predicate type, in the
 * built-in registries as static initializers that run in field order when the class loads. Each
 * component type gets a persistent codec, so its value is saved with the item stack, and a stream
 * codec, so it is synchronized to clients. The predicate type uses the same path, story_pointer,
 * as the POINTER component, but it lives in the predicate type registry rather than the component
 * registry. Nothing is registered until the class is loaded, which calling initialize forces.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.entrypoint.LibWoverStory;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.predicates.DataComponentPredicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;

/**
 * The registry home of the story data components.
 */
public final class StoryDataComponents {
    /**
     * The bound NPC definition id on a vessel item.
     */
    public static final DataComponentType<Identifier> VESSEL_NPC = register("story_vessel_npc", DataComponentType
            .<Identifier>builder()
            .persistent(Identifier.CODEC)
            .networkSynchronized(Identifier.STREAM_CODEC)
            .build());

    /**
     * The vessel's generation.
     */
    public static final DataComponentType<Integer> VESSEL_GENERATION = register("story_vessel_generation", DataComponentType
            .<Integer>builder()
            .persistent(Codec.INT)
            .networkSynchronized(ByteBufCodecs.VAR_INT)
            .build());

    /**
     * Whether the vessel has faded.
     */
    public static final DataComponentType<Boolean> VESSEL_FADED = register("story_vessel_faded", DataComponentType
            .<Boolean>builder()
            .persistent(Codec.BOOL)
            .networkSynchronized(ByteBufCodecs.BOOL)
            .build());


    /**
     * The `story_pointer` item component.
     */
    public static final DataComponentType<StoryPointer> POINTER = register("story_pointer", DataComponentType
            .<StoryPointer>builder()
            .persistent(StoryPointer.CODEC)
            .networkSynchronized(StoryPointer.STREAM_CODEC)
            .build());

    /**
     * The `home_for` component.
     */
    public static final DataComponentType<HomeFor> HOME_FOR = register("home_for", DataComponentType
            .<HomeFor>builder()
            .persistent(HomeFor.CODEC)
            .networkSynchronized(HomeFor.STREAM_CODEC)
            .build());

    /**
     * The place an entangled compass points to.
     */
    public static final DataComponentType<EntangledTarget> ENTANGLED_TARGET = register("entangled_target", DataComponentType
            .<EntangledTarget>builder()
            .persistent(EntangledTarget.CODEC)
            .networkSynchronized(EntangledTarget.STREAM_CODEC)
            .build());

    /**
     * The bed an invitation is for.
     */
    public static final DataComponentType<StoryInvitation> INVITATION = register("invitation", DataComponentType
            .<StoryInvitation>builder()
            .persistent(StoryInvitation.CODEC)
            .networkSynchronized(StoryInvitation.STREAM_CODEC)
            .build());

    /**
     * The `story_pointer` predicate type on the {@link #POINTER} component.
     */
    public static final DataComponentPredicate.Type<StoryPointerPredicate> POINTER_PREDICATE = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_PREDICATE_TYPE,
            LibWoverStory.C.id("story_pointer"),
            new DataComponentPredicate.ConcreteType<>(StoryPointerPredicate.CODEC)
    );


    /**
     * Registers type in the data component registry under the id built from path and returns the
     * same instance, so each public field holds the object the registry knows.
     */
    private static <T> DataComponentType<T> register(final String path, final DataComponentType<T> type) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, LibWoverStory.C.id(path), type);
    }

    /**
     * Empty body: calling it loads the class so the static registrations above run. Call it during
     * startup, before the game freezes its registries.
     */
    public static void initialize() {}


    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private StoryDataComponents() {}
}
