/*
 * Decodes an effect that writes one keyed memory into a character's saved state. When it runs, it
 * combines the new value with the old one for the same scope, player and key. The character's
 * NpcState is taken from StoryState on the server, and a character that is not available is left
 * untouched. The write carries the context's quest, the share flag and the overworld's game time.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.MemoryOperation;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.api.StoryState;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Writes something a character remembers.
 *
 * @param npc       Whose memory this is.
 * @param key       The identifier of the memory.
 * @param value     What is remembered.
 * @param scope     What it is remembered about; the player by default.
 * @param operation How the value is combined with what was remembered before; adding needs a number.
 * @param share     Whether the memory is shared.
 */
@ApiStatus.Internal
public record RememberEffect(
        ResourceKey<NpcDefinition> npc,
        String key,
        MemoryValue value,
        MemoryScope scope,
        MemoryOperation operation,
        boolean share
) implements StoryEffect {
    /**
     * Only npc, key and value are required; scope defaults to PLAYER, operation to SET and share
     * to false. Validation rejects ADD unless the value is a MemoryValue.Int, so any non-number
     * value with operation add fails when decoding rather than when the effect runs.
     */
    public static final MapCodec<RememberEffect> CODEC = RecordCodecBuilder
            .<RememberEffect>mapCodec(i -> i
                    .group(NpcRegistry.KEY_CODEC
                                   .fieldOf("npc")
                                   .forGetter(RememberEffect::npc),
                           Codec.STRING
                                .fieldOf("key")
                                .forGetter(RememberEffect::key),
                           MemoryValue.CODEC
                                   .fieldOf("value")
                                   .forGetter(RememberEffect::value),
                           MemoryScope.CODEC
                                   .optionalFieldOf("scope", MemoryScope.PLAYER)
                                   .forGetter(RememberEffect::scope),
                           MemoryOperation.CODEC
                                   .optionalFieldOf("operation", MemoryOperation.SET)
                                   .forGetter(RememberEffect::operation),
                           Codec.BOOL
                                .optionalFieldOf("share", false)
                                .forGetter(RememberEffect::share)
                    )
                    .apply(i, RememberEffect::new))
            .validate(e -> e.operation == MemoryOperation.ADD && !(e.value instanceof MemoryValue.Int)
                    ? DataResult.error(() -> "wover:remember with operation add needs a number")
                    : DataResult.success(e));

    /** Sets the value, without sharing it. */
    public RememberEffect(
            ResourceKey<NpcDefinition> npc,
            String key,
            MemoryValue value,
            MemoryScope scope
    ) {
        // Uses the same defaults as the codec does for absent fields: SET and no sharing.
        this(npc, key, value, scope, MemoryOperation.SET, false);
    }

    @Override
    public MapCodec<RememberEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // The state is read fresh from the server's story state on each run, not cached in the
        // record.
        NpcState state = StoryState.get(ctx.server()).npc(npc);

        // A character that is not available remembers nothing.
        if (!state.isAvailable()) return;

        // The previous memory is read for the same scope, player UUID and key, and the operation
        // merges it with the effect's value to give what is stored.
        MemoryValue next = operation.apply(state.memory(scope, player.getUUID(), key), value);
        // The time stamp is the overworld's game time whatever dimension the player is in, and the
        // quest is passed as the context's Optional, which is empty outside a quest.
        state.remember(
                scope,
                player.getUUID(),
                key,
                next,
                ctx.quest(),
                share,
                ctx.server().overworld().getGameTime()
        );
    }
}
