package de.seltavel.wover.story.impl.change;

import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/** Resetting the world story, for some players or as a whole. */
@ApiStatus.Internal
public final class StoryReset {
    private StoryReset() {
    }

    /**
     * Resets what a player and the NPCs know about them. {@code forget} also
     * strips the relationship memory.
     */
    public static void players(StoryState story, Collection<UUID> players, boolean forget) {
        for (UUID player : players) {
            story.player(player).reset();
            // Every NPC is cleaned up for the player. forget drops the player from its memory;
            // otherwise only the player's delay is cleared.
            for (Identifier id : List.copyOf(story.npcIds())) {
                NpcState state = story.npc(id);
                if (forget) {
                    state.forgetPlayer(player);
                } else {
                    state.clearDelay(player);
                }
            }
        }
    }

    /**
     * Resets the whole story: every player, every unique finish and the story
     * of every NPC.
     *
     * @return the NPCs that were reset
     */
    public static List<Identifier> all(StoryState story, boolean forget) {
        // Players are reset before unique finishes and NPC stories.
        players(story, List.copyOf(story.playerIds()), forget);
        // Iterates a copy of the keys while clearing the entries one by one.
        for (Identifier quest : List.copyOf(story.uniqueFinishes().keySet())) {
            story.clearUniqueFinish(quest);
        }
        List<Identifier> reset = new ArrayList<>();
        for (Identifier id : List.copyOf(story.npcIds())) {
            story.npc(id).resetStory(forget);
            // Every NPC is reset and returned, dead or alive.
            reset.add(id);
        }
        return reset;
    }
}
