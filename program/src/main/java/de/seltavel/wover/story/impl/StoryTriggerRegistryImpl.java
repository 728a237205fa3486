/*
 * Builds the built-in registry that maps story trigger ids to the codecs reading each trigger
 * type, and fills it with the library's trigger codecs. Filling can be reached through the
 * registry manager's callback, the static initializer and initialize. onBootstrap checks for its
 * final entry, so only the first of these calls registers anything, and later ones just return the
 * delayed trigger's codec.
 */
package de.seltavel.wover.story.impl;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.StoryTrigger;
import de.seltavel.wover.story.impl.trigger.AdvancementTrigger;
import de.seltavel.wover.story.impl.trigger.CriterionStoryTrigger;
import de.seltavel.wover.story.impl.trigger.DelayedTrigger;
import de.seltavel.wover.story.impl.trigger.EnterDimensionTrigger;
import de.seltavel.wover.story.impl.trigger.EnterStructureTrigger;
import de.seltavel.wover.story.impl.trigger.MineBlockTrigger;
import de.seltavel.wover.story.impl.trigger.NpcDownedTrigger;
import de.seltavel.wover.story.impl.trigger.NpcHomeLostTrigger;
import de.seltavel.wover.story.impl.trigger.NpcInteractTrigger;
import de.seltavel.wover.story.impl.trigger.NpcMetTrigger;
import de.seltavel.wover.story.impl.trigger.NpcRespawnedTrigger;
import de.seltavel.wover.story.impl.trigger.NpcRevivedTrigger;
import de.seltavel.wover.story.impl.trigger.NpcSleepoverTrigger;
import de.seltavel.wover.story.impl.trigger.NpcVisitEndTrigger;
import de.seltavel.wover.story.impl.trigger.NpcVisitStartTrigger;
import de.seltavel.wover.story.impl.trigger.QuestCompletedTrigger;
import de.seltavel.wover.story.impl.trigger.StructurePlacedTrigger;
import de.seltavel.wover.story.impl.trigger.WakeUpTrigger;
import de.seltavel.wunderlib.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wunderlib.core.api.registry.DatapackRegistryBuilder;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

public class StoryTriggerRegistryImpl {
    /**
     * Key in the library's namespace with path story_trigger; it names the registry below and is
     * handed to the registry manager together with it.
     */
    public static final ResourceKey<Registry<MapCodec<? extends StoryTrigger>>> STORY_TRIGGER_REGISTRY = DatapackRegistryBuilder
            .createRegistryKey(LibWoverStory.C.id("story_trigger"));

    /**
     * Created with onBootstrap as its bootstrap callback, which receives the new registry to fill.
     */
    public static final Registry<MapCodec<? extends StoryTrigger>> STORY_TRIGGERS = BuiltInRegistryManager.createRegistry(
            STORY_TRIGGER_REGISTRY,
            StoryTriggerRegistryImpl::onBootstrap
    );

    static {
        // Fills the registry as soon as the class is loaded; if the manager's callback already
        // ran, the guard in onBootstrap turns this into a lookup.
        onBootstrap(STORY_TRIGGERS);
    }


    /**
     * Thin wrapper around Registry.register that hands back the codec it was given, so onBootstrap
     * can return its last registration directly.
     */
    public static MapCodec<? extends StoryTrigger> register(
            Registry<MapCodec<? extends StoryTrigger>> registry,
            Identifier location,
            MapCodec<? extends StoryTrigger> value
    ) {
        return Registry.register(registry, location, value);
    }


    /**
     * Its effect lies in touching the class: the first call loads it and runs the static
     * initializer, after which this repeated onBootstrap call finds delayed present and returns at
     * once.
     */
    @ApiStatus.Internal
    public static void initialize() {
        //there is a static block that is required to be called
        onBootstrap(STORY_TRIGGERS);
    }


    /**
     * Registers eighteen trigger codecs and returns the delayed trigger's codec, whether
     * registered in this call or found from an earlier one.
     */
    private static MapCodec<? extends StoryTrigger> onBootstrap(
            Registry<MapCodec<? extends StoryTrigger>> registry
    ) {
        // The delayed id serves as a completion marker: it is registered after all others, so its
        // presence means a previous run got through every registration; containsKey being true
        // also keeps the orElseThrow below from throwing.
        Identifier last = LibWoverStory.C.id("delayed");
        if (registry.containsKey(last)) {
            //bootstrap was called already, we can return safely
            return registry.get(last).orElseThrow().value();
        }

        register(registry, LibWoverStory.C.id("criterion"), CriterionStoryTrigger.CODEC);
        register(registry, LibWoverStory.C.id("enter_dimension"), EnterDimensionTrigger.CODEC);
        register(registry, LibWoverStory.C.id("enter_structure"), EnterStructureTrigger.CODEC);
        register(registry, LibWoverStory.C.id("mine_block"), MineBlockTrigger.CODEC);
        register(registry, LibWoverStory.C.id("structure_placed"), StructurePlacedTrigger.CODEC);
        register(registry, LibWoverStory.C.id("advancement"), AdvancementTrigger.CODEC);
        register(registry, LibWoverStory.C.id("npc_met"), NpcMetTrigger.CODEC);
        register(registry, LibWoverStory.C.id("npc_interact"), NpcInteractTrigger.CODEC);
        register(registry, LibWoverStory.C.id("npc_home_lost"), NpcHomeLostTrigger.CODEC);
        register(registry, LibWoverStory.C.id("npc_downed"), NpcDownedTrigger.CODEC);
        register(registry, LibWoverStory.C.id("npc_revived"), NpcRevivedTrigger.CODEC);
        register(registry, LibWoverStory.C.id("npc_respawned"), NpcRespawnedTrigger.CODEC);
        register(registry, LibWoverStory.C.id("npc_sleepover"), NpcSleepoverTrigger.CODEC);
        register(registry, LibWoverStory.C.id("wake_up"), WakeUpTrigger.CODEC);
        register(registry, LibWoverStory.C.id("npc_visit_start"), NpcVisitStartTrigger.CODEC);
        register(registry, LibWoverStory.C.id("npc_visit_end"), NpcVisitEndTrigger.CODEC);
        // New trigger codecs belong above the delayed registration, so that the marker check still
        // implies that every entry exists.
        register(registry, LibWoverStory.C.id("quest_completed"), QuestCompletedTrigger.CODEC);


        //must be last
        return register(registry, last, DelayedTrigger.CODEC);
    }
}
