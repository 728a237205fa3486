/*
 * Decodes a character key and a home target and, on apply, passes them with the server, the acting
 * player and the context's quest to HomeLogic.moveHome, which performs the move.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.HomeTarget;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.HomeLogic;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Moves a character's home.
 *
 * @param npc the character
 * @param to  the new home
 */
@ApiStatus.Internal
public record MoveHomeEffect(
        ResourceKey<NpcDefinition> npc,
        HomeTarget to
) implements StoryEffect {
    /**
     * Both the npc and to fields are required for decoding.
     */
    public static final MapCodec<MoveHomeEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(MoveHomeEffect::npc),
            HomeTarget.CODEC.fieldOf("to").forGetter(MoveHomeEffect::to)
    ).apply(i, MoveHomeEffect::new));

    @Override
    public MapCodec<MoveHomeEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // ctx.quest() is passed through unchanged, so HomeLogic receives whatever quest the
        // context reports for this effect.
        HomeLogic.moveHome(ctx.server(), npc, to, player, ctx.quest());
    }
}
