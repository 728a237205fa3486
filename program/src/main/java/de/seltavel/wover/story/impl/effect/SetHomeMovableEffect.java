/*
 * Stores a per-character setting for whether its home may move. apply fetches the character's
 * state from the server's story state and writes the decoded Optional into it.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.api.StoryState;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Sets whether a character can change its home, or puts it back to the default.
 */
@ApiStatus.Internal
public record SetHomeMovableEffect(ResourceKey<NpcDefinition> npc, Optional<Boolean> movable) implements StoryEffect {
    /**
     * movable is optional; leaving it out decodes to an empty Optional, which the class doc
     * describes as putting the setting back to the default.
     */
    public static final MapCodec<SetHomeMovableEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(SetHomeMovableEffect::npc),
            Codec.BOOL.optionalFieldOf("movable").forGetter(SetHomeMovableEffect::movable)
    ).apply(i, SetHomeMovableEffect::new));

    @Override
    public MapCodec<SetHomeMovableEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // The Optional is stored as given, so true, false and empty are three distinct settings;
        // the player argument plays no part.
        StoryState.get(ctx.server()).npc(npc).setHomeMovable(movable);
    }
}
