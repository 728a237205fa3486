/*
 * Decodes a character key and an optional NpcVisibility and, when applied, passes both with the
 * server to NpcVisibilities.set. The acting player is not passed on, so the setting cannot be
 * keyed to that player here.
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
 * Sets how players see a character.
 *
 * @param npc        the character
 * @param visibility the new state, or absent to reset it
 */
@ApiStatus.Internal
public record SetNpcVisibilityEffect(
        ResourceKey<NpcDefinition> npc,
        Optional<NpcVisibility> visibility
) implements StoryEffect {
    /**
     * An absent visibility field decodes to an empty Optional, which is forwarded unchanged and,
     * per the class doc, resets the state.
     */
    public static final MapCodec<SetNpcVisibilityEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(SetNpcVisibilityEffect::npc),
            NpcVisibility.CODEC.optionalFieldOf("visibility")
                    .forGetter(SetNpcVisibilityEffect::visibility)
    ).apply(i, SetNpcVisibilityEffect::new));

    @Override
    public MapCodec<SetNpcVisibilityEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // Only the server, the key and the visibility reach the helper; the player and the rest of
        // the context are ignored.
        NpcVisibilities.set(ctx.server(), npc, visibility);
    }
}
