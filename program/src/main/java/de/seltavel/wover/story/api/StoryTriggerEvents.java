package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.StoryTriggerEngine;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/**
 * The seam toward the host for events that Wover does not observe on its own.
 * When the host sees one of them for a player, it calls the matching method
 * here, so activation triggers can fire on it.
 *
 * <p>The return value is the number of triggers fired.
 *
 * @see StoryTriggers
 */
public final class StoryTriggerEvents {

    private StoryTriggerEvents() {
    }

    /**
     * The player met the given NPC.
     *
     * @param player the player
     * @param npc    the NPC
     * @return how many activation triggers fired
     */
    public static int npcMet(ServerPlayer player, NpcKey npc) {
        // Every method here only forwards to StoryTriggerEngine and returns its count. Zero means
        // no trigger matched.
        return StoryTriggerEngine.npcMet(player, npc);
    }

    /**
     * The player interacted with the given NPC.
     *
     * @param player the player
     * @param npc    the NPC
     * @return how many activation triggers fired
     */
    public static int npcInteract(ServerPlayer player, NpcKey npc) {
        return StoryTriggerEngine.npcInteract(player, npc);
    }

    /**
     * The given NPC lost its home.
     *
     * @param player the player
     * @param npc    the NPC
     * @return how many activation triggers fired
     */
    public static int npcHomeLost(ServerPlayer player, NpcKey npc) {
        return StoryTriggerEngine.npcHomeLost(player, npc);
    }

    /**
     * The player asked the given NPC for a sleepover, and the NPC answered.
     *
     * @param player   the player
     * @param npc      the NPC
     * @param accepted whether the NPC agreed
     * @return how many activation triggers fired
     */
    public static int npcSleepover(ServerPlayer player, NpcKey npc, boolean accepted) {
        // The answer is forwarded so that triggers built by StoryTriggers.npcSleepover can tell
        // the two cases apart, with or without a required answer.
        return StoryTriggerEngine.npcSleepover(player, npc, accepted);
    }

    /**
     * The given NPC was downed.
     *
     * @param player the player
     * @param npc    the NPC
     * @return how many activation triggers fired
     */
    public static int npcDowned(ServerPlayer player, NpcKey npc) {
        return StoryTriggerEngine.npcDowned(player, npc);
    }

    /**
     * The player revived the given NPC.
     *
     * @param player the player
     * @param npc    the NPC
     * @return how many activation triggers fired
     */
    public static int npcRevived(ServerPlayer player, NpcKey npc) {
        return StoryTriggerEngine.npcRevived(player, npc);
    }

    /**
     * The given NPC respawned.
     *
     * @param player the player
     * @param npc    the NPC
     * @return how many activation triggers fired
     */
    public static int npcRespawned(ServerPlayer player, NpcKey npc) {
        return StoryTriggerEngine.npcRespawned(player, npc);
    }

    /**
     * Fires every activation trigger matching the predicate, for custom host
     * events that fit none of the methods above.
     *
     * @param player  the player
     * @param matcher which activation triggers to fire
     * @return how many activation triggers were fired
     */
    public static int fire(ServerPlayer player, Predicate<StoryTrigger> matcher) {
        // This is the escape hatch for host events. The matcher is applied to activation triggers,
        // and the engine decides which of them take part.
        return StoryTriggerEngine.fireMatching(player, matcher);
    }
}
