package de.seltavel.wover.story.impl.change;

import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.ApiStatus;

/** Applies and reverses the reconciliation actions over the model. */
@ApiStatus.Internal
public final class ChangeActions {
    /** How to treat an affected NPC. */
    public enum Action {RESPAWN, RESET, IGNORE}

    private ChangeActions() {
    }

    /**
     * Applies {@code action} to every affected NPC. {@code forget} also strips the
     * relationship memory (RESET only). Returns the changed NPC IDs.
     */
    public static List<Identifier> apply(StoryState story, Affected affected, Action action, boolean forget) {
        List<Identifier> changed = new ArrayList<>();
        // IGNORE touches nothing and returns an empty list.
        if (action == Action.IGNORE) {
            return changed;
        }
        for (Affected.NpcEntry entry : affected.npcs()) {
            NpcState state = story.npc(entry.npc());
            // forget is only honoured by RESET.
            if (action == Action.RESET) {
                state.resetStory(forget);
            } else {
                // RESPAWN first drops the pins in this dimension, then unspawns. Every entry is
                // reported as changed, whatever these calls did.
                state.dropDimension(affected.dimension());
                state.unspawn();
            }
            changed.add(entry.npc());
        }
        return changed;
    }

    /** Suspends every affected NPC. Returns the changed NPC IDs. */
    public static List<Identifier> suspend(StoryState story, Affected affected) {
        List<Identifier> changed = new ArrayList<>();
        for (Affected.NpcEntry entry : affected.npcs()) {
            // Only NPCs whose suspend() reports a change are returned.
            if (story.npc(entry.npc()).suspend()) {
                changed.add(entry.npc());
            }
        }
        return changed;
    }

    /** Resumes every suspended NPC none of whose dimensions is missing. Returns the changed NPC IDs. */
    public static List<Identifier> resume(StoryState story, Set<Identifier> missing) {
        List<Identifier> changed = new ArrayList<>();
        // Walks a snapshot of the IDs while NPC states are changed.
        for (Identifier id : List.copyOf(story.npcIds())) {
            NpcState state = story.npc(id);
            if (state.status() != NpcStatus.SUSPENDED) {
                continue;
            }
            // Any pinned dimension that is still missing keeps the NPC suspended. An NPC pinned
            // nowhere is always eligible.
            boolean blocked = Affected.dimensionsOf(state).stream().anyMatch(missing::contains);
            if (!blocked && state.resume()) {
                changed.add(id);
            }
        }
        return changed;
    }
}
