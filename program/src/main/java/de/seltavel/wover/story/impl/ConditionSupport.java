package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryState;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Small helpers for the custom loot conditions.
 */
@ApiStatus.Internal
public final class ConditionSupport {
    private ConditionSupport() {}

    /**
     * The player acting in this loot context, or {@code null} if the context has none.
     */
    @Nullable
    public static ServerPlayer player(LootContext context) {
        // A non-player entity also yields null, not only a missing parameter.
        Entity entity = context.getOptional(LootContextParams.THIS_ENTITY);
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** The stored state of the given NPC. */
    public static NpcState state(LootContext context, ResourceKey<NpcDefinition> npc) {
        // Looked up through the level's server, so every level reads the same story state.
        return StoryState.get(context.getLevel().getServer()).npc(npc);
    }
}
