/*
 * Makes an NPC speak a chat component through NpcKeyImpl.say on the server. Its visibility chooses
 * between passing the acting player and passing no player. The default is SHARED when the data
 * omits "visibility".
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.SpeechVisibility;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.NpcKeyImpl;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * "text" is decoded with ComponentSerialization.CODEC, so it can be a plain string or a full
 * structured chat component.
 */
@ApiStatus.Internal
public record SayEffect(ResourceKey<NpcDefinition> npc, Component text,
                        SpeechVisibility visibility) implements StoryEffect {
    public static final MapCodec<SayEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.fieldOf("npc").forGetter(SayEffect::npc),
            ComponentSerialization.CODEC.fieldOf("text").forGetter(SayEffect::text),
            SpeechVisibility.CODEC.optionalFieldOf("visibility", SpeechVisibility.SHARED).forGetter(SayEffect::visibility)
    ).apply(i, SayEffect::new));

    @Override
    public MapCodec<SayEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // A new NpcKeyImpl wraps the registry key on each apply. Only PRIVATE passes
        // Optional.of(player); every other visibility value passes Optional.empty().
        new NpcKeyImpl(npc).say(ctx.server(), text,
                visibility == SpeechVisibility.PRIVATE ? Optional.of(player) : Optional.empty());
    }
}
