/*
 * Adds the story's custom loot-item condition types to the built-in loot condition registry, each
 * under an identifier that LibWoverStory.C.id builds from a short path. Loot tables and predicates
 * can then name a condition by that id, and the paired MapCodec decodes its fields. initialize is
 * guarded by a static flag, so later calls return at once. register also skips any id already
 * present, so a repeated path never reaches Registry.register a second time.
 */
package de.seltavel.wover.story.impl;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.condition.DayRollCondition;
import de.seltavel.wover.story.api.condition.ButtonChosenCondition;
import de.seltavel.wover.story.api.condition.CameFromCondition;
import de.seltavel.wover.story.api.condition.CompassKnowsCondition;
import de.seltavel.wover.story.api.condition.DiceCondition;
import de.seltavel.wover.story.api.condition.HasItemCondition;
import de.seltavel.wover.story.api.condition.HomeBuiltCondition;
import de.seltavel.wover.story.api.condition.InShrineCondition;
import de.seltavel.wover.story.api.condition.NpcAliveCondition;
import de.seltavel.wover.story.api.condition.NpcDownedByCondition;
import de.seltavel.wover.story.api.condition.NpcHurtAllowedCondition;
import de.seltavel.wover.story.api.condition.NpcMemoryCondition;
import de.seltavel.wover.story.api.condition.NpcMetCondition;
import de.seltavel.wover.story.api.condition.NpcRelationshipCondition;
import de.seltavel.wover.story.api.condition.NpcStatusCondition;
import de.seltavel.wover.story.api.condition.NpcTimeSinceCondition;
import de.seltavel.wover.story.api.condition.QuestDoneCondition;
import de.seltavel.wover.story.api.condition.QuestStageCondition;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public final class StoryConditions {
    private StoryConditions() {
    }

    /**
     * Set before the registrations run, so a call that re-enters initialize while they are in
     * progress also returns at once.
     */
    private static boolean didInit = false;

    public static void initialize() {
        if (didInit) return;
        didInit = true;

        // Each entry pairs a path with the MapCodec that reads that condition from data. For
        // example, "dice" is registered under LibWoverStory.C.id("dice") with
        // DiceCondition.MAP_CODEC.
        register("npc_alive", NpcAliveCondition.MAP_CODEC);
        register("npc_met", NpcMetCondition.MAP_CODEC);
        register("npc_relationship", NpcRelationshipCondition.MAP_CODEC);
        register("npc_memory", NpcMemoryCondition.MAP_CODEC);
        register("npc_time_since", NpcTimeSinceCondition.MAP_CODEC);
        register("npc_status", NpcStatusCondition.MAP_CODEC);
        register("quest_stage", QuestStageCondition.MAP_CODEC);
        register("quest_done", QuestDoneCondition.MAP_CODEC);
        register("has_item", HasItemCondition.MAP_CODEC);
        register("in_shrine", InShrineCondition.MAP_CODEC);
        register("came_from", CameFromCondition.MAP_CODEC);
        register("button_chosen", ButtonChosenCondition.MAP_CODEC);
        register("compass_knows", CompassKnowsCondition.MAP_CODEC);
        register("npc_hurt_allowed", NpcHurtAllowedCondition.MAP_CODEC);
        register("npc_downed_by", NpcDownedByCondition.MAP_CODEC);
        register("dice", DiceCondition.MAP_CODEC);
        register("day_roll", DayRollCondition.MAP_CODEC);
        register("home_built", HomeBuiltCondition.MAP_CODEC);
    }

    private static void register(String path, MapCodec<? extends LootItemCondition> codec) {
        Identifier id = LibWoverStory.C.id(path);
        // An id that is already present keeps the codec it was first registered with, and the new
        // codec is dropped silently instead of replacing it.
        if (!BuiltInRegistries.LOOT_CONDITION_TYPE.containsKey(id)) {
            Registry.register(BuiltInRegistries.LOOT_CONDITION_TYPE, id, codec);
        }
    }
}
