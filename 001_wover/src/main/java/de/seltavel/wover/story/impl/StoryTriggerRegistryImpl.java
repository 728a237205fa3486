/*
 * Registers the built-in story trigger codecs, each under its own identifier, into the story
 * trigger registry. `onBootstrap` is handed to the registry manager as the registry's bootstrap
 * callback, and it is also called by the static initializer and by `initialize`. Whichever call
 * comes first writes all entries. Every later call finds the `delayed` key and only returns the
 * codec already stored there. `register` is the one path through which entries reach the registry.
 */
package de.seltavel.wover.story.impl;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.api.registry.BuiltInRegistryManager;
import de.seltavel.wover.core.api.registry.DatapackRegistryBuilder;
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

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.ApiStatus;

/// Registration of the built-in story trigger codecs. Each registration is a
/// `MapCodec<? extends StoryTrigger>` keyed by an identifier.
public class StoryTriggerRegistryImpl {
    /// The registry key of story trigger codecs.
    public static final ResourceKey<Registry<MapCodec<? extends StoryTrigger>>> STORY_TRIGGER_REGISTRY =
        DatapackRegistryBuilder.<MapCodec<? extends StoryTrigger>>createRegistryKey(LibWoverStory.C.id("story_trigger"));

    // ---- Registration ---------------------------------------------------

    /// The registry of story trigger codecs; registration is idempotent (see `onBootstrap`).
    public static final Registry<MapCodec<? extends StoryTrigger>> STORY_TRIGGERS = BuiltInRegistryManager.<MapCodec<? extends StoryTrigger>>createRegistry(
        STORY_TRIGGER_REGISTRY,
        StoryTriggerRegistryImpl::onBootstrap
    );

    static {
        // Runs as soon as the class loads, so the codecs are present even before anything else
        // triggers registration; later runs reduce to the guard lookup.
        onBootstrap(STORY_TRIGGERS);
    }

    /**
     * Thin pass-through to `Registry.register` that hands back the stored codec, which lets
     * `onBootstrap` return the result of its final registration directly.
     */
    public static MapCodec<? extends StoryTrigger> register(
        final Registry<MapCodec<? extends StoryTrigger>> helper,
        final Identifier location,
        final MapCodec<? extends StoryTrigger> value
    ) {
        return Registry.register(helper, location, value);
    }

    /**
     * Calling this loads the class first, and its static initializer has already bootstrapped by
     * then, so this call normally only passes through the guard.
     */
    @ApiStatus.Internal
    public static void initialize() {
        onBootstrap(STORY_TRIGGERS);
    }

    /// Idempotent: this runs from the registry bootstrap, the static initializer and `initialize`,
    /// and a second run would otherwise register duplicate keys. Once the last entry exists, the
    /// already registered codec is returned.
    private static MapCodec<? extends StoryTrigger> onBootstrap(final Registry<MapCodec<? extends StoryTrigger>> helper) {
        // The sentinel key: its presence stands for the whole set being registered.
        final var delayed = LibWoverStory.C.id("delayed");
        if (helper.containsKey(delayed)) {
            // `containsKey` has just succeeded, so the lookup yields a holder and `orElseThrow`
            // does not fire here.
            return helper.get(delayed).orElseThrow().value();
        }

        // If any registration below throws, `delayed` is never written, so the next run starts
        // over from here and meets the keys already present.
        register(helper, LibWoverStory.C.id("criterion"), CriterionStoryTrigger.CODEC);
        register(helper, LibWoverStory.C.id("enter_dimension"), EnterDimensionTrigger.CODEC);
        register(helper, LibWoverStory.C.id("enter_structure"), EnterStructureTrigger.CODEC);
        register(helper, LibWoverStory.C.id("mine_block"), MineBlockTrigger.CODEC);
        register(helper, LibWoverStory.C.id("structure_placed"), StructurePlacedTrigger.CODEC);
        register(helper, LibWoverStory.C.id("advancement"), AdvancementTrigger.CODEC);
        register(helper, LibWoverStory.C.id("npc_met"), NpcMetTrigger.CODEC);
        register(helper, LibWoverStory.C.id("npc_interact"), NpcInteractTrigger.CODEC);
        register(helper, LibWoverStory.C.id("npc_home_lost"), NpcHomeLostTrigger.CODEC);
        register(helper, LibWoverStory.C.id("npc_downed"), NpcDownedTrigger.CODEC);
        register(helper, LibWoverStory.C.id("npc_revived"), NpcRevivedTrigger.CODEC);
        register(helper, LibWoverStory.C.id("npc_respawned"), NpcRespawnedTrigger.CODEC);
        register(helper, LibWoverStory.C.id("npc_sleepover"), NpcSleepoverTrigger.CODEC);
        register(helper, LibWoverStory.C.id("wake_up"), WakeUpTrigger.CODEC);
        register(helper, LibWoverStory.C.id("npc_visit_start"), NpcVisitStartTrigger.CODEC);
        register(helper, LibWoverStory.C.id("npc_visit_end"), NpcVisitEndTrigger.CODEC);
        // New built-in triggers belong above the `delayed` registration; placed after it, they
        // would be skipped by every run that finds the sentinel.
        register(helper, LibWoverStory.C.id("quest_completed"), QuestCompletedTrigger.CODEC);

        // Registered last: its presence is what the guard at the top of the method checks.
        return register(helper, delayed, DelayedTrigger.CODEC);
    }
}
