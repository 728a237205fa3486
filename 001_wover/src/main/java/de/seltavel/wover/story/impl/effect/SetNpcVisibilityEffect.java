/*
 * Applies a live visibility override to an NPC by handing the server, the NPC key and an optional
 * visibility to NpcVisibilities.set. The codec needs an "npc" key and may carry a "visibility"; an
 * absent "visibility" is passed on as an empty Optional, which the record's doc describes as
 * clearing the override.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcVisibility;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.NpcVisibilities;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Sets (or clears) a live per-NPC visibility override.
 */
@ApiStatus.Internal
public record SetNpcVisibilityEffect(ResourceKey<NpcDefinition> npc,
                                     Optional<NpcVisibility> visibility) implements StoryEffect {
    /**
     * Decoding fails without "npc"; an omitted "visibility" decodes to Optional.empty() rather
     * than a default value.
     */
    public static final MapCodec<SetNpcVisibilityEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(SetNpcVisibilityEffect::npc),
            NpcVisibility.CODEC.optionalFieldOf("visibility").forGetter(SetNpcVisibilityEffect::visibility)
    ).apply(i, SetNpcVisibilityEffect::new));

    @Override
    public MapCodec<SetNpcVisibilityEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // The acting player is not passed on, so the override is not tied to whoever triggered the
        // effect.
        NpcVisibilities.set(ctx.server(), npc, visibility);
    }
}
