package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

/**
 * What effects need to know about the screen that runs them.
 *
 * @param quest The quest this action was reached from, or empty.
 */
public record StoryEffectContext(
        ResourceKey<ScreenDefinition> screen,
        Optional<ResourceKey<NpcDefinition>> speaker,
        MinecraftServer server,
        Optional<Identifier> quest
) {
    /**
     * For screens not reached from a quest; quest is empty.
     */
    public StoryEffectContext(
            final ResourceKey<ScreenDefinition> screen,
            final Optional<ResourceKey<NpcDefinition>> speaker,
            final MinecraftServer server
    ) {
        this(screen, speaker, server, Optional.empty());
    }
}
