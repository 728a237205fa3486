/*
 * A story effect, decoded from a single required "quest" key, that passes the player and that
 * quest to Quests.fail when applied. The effect context is not used, so any checks on the quest's
 * current state happen inside Quests.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.Quests;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/** Fails a quest. */
@ApiStatus.Internal
public record FailQuestEffect(ResourceKey<QuestDefinition> quest) implements StoryEffect {
    /**
     * Decoding fails if the "quest" key is missing or the quest key codec rejects its value.
     */
    public static final MapCodec<FailQuestEffect> CODEC = RecordCodecBuilder.mapCodec(
            i -> i.group(QuestRegistry.KEY_CODEC.fieldOf("quest").forGetter(FailQuestEffect::quest))
                    .apply(i, FailQuestEffect::new));

    @Override
    public MapCodec<FailQuestEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        Quests.fail(player, quest);
    }
}
