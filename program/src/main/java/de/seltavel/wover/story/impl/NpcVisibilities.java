package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcVisibility;
import de.seltavel.wover.story.api.StoryState;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.ApiStatus;

/**
 * The read and write side of the runtime visibility override of an NPC.
 */
@ApiStatus.Internal
public final class NpcVisibilities {
    private NpcVisibilities() {}

    /** What is in effect right now: the override state when there is one, the definition's baseline otherwise. */
    public static NpcVisibility current(MinecraftServer server, ResourceKey<NpcDefinition> npc) {
        // The definition is read only to supply the baseline for when no override is stored.
        var definition = server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY).getValue(npc);
        return StoryState.get(server).npc(npc).visibility(definition);
    }

    /** Sets or clears the override and lets a live body refresh its visibility. */
    public static void set(MinecraftServer server, ResourceKey<NpcDefinition> npc, Optional<NpcVisibility> visibility) {
        var state = StoryState.get(server).npc(npc);
        // The state is written before the refresh so a live body reads the new value. An empty
        // Optional clears the override. Without a live body only the stored state changes.
        state.setVisibility(visibility);
        NpcKeys.npc(npc.identifier()).entity(server)
                .ifPresent(body -> body.refreshVisibility());
    }
}
