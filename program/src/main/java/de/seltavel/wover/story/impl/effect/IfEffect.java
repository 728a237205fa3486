/*
 * Chooses between two lists of story effects by testing a list of loot conditions against the
 * player, then runs the chosen list. The codec reads the conditions and both lists from data. When
 * applied, the conditions are tested once and each effect in the chosen list runs in order.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.StoryDialogs;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.jetbrains.annotations.ApiStatus;

/**
 * Runs {@code then} when the loot conditions hold, {@code else} otherwise. A failing
 * effect is logged and the remaining effects still run.
 */
@ApiStatus.Internal
public record IfEffect(
        List<LootItemCondition> condition,
        List<StoryEffect> then,
        List<StoryEffect> otherwise
) implements StoryEffect {
    /**
     * Building the list codec lazily defers reading StoryEffect.CODEC until first use, so it is
     * not read while this class is still initializing.
     */
    private static final Codec<List<StoryEffect>> EFFECTS =
            Codec.lazyInitialized(() -> StoryEffect.CODEC.listOf());

    /**
     * "condition" is required. A missing "then" or "else" decodes as an empty list, so that branch
     * does nothing. The data key "else" maps to the component otherwise.
     */
    public static final MapCodec<IfEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            LootItemCondition.DIRECT_CODEC.listOf().fieldOf("condition").forGetter(IfEffect::condition),
            EFFECTS.optionalFieldOf("then", List.of()).forGetter(IfEffect::then),
            EFFECTS.optionalFieldOf("else", List.of()).forGetter(IfEffect::otherwise)
    ).apply(i, IfEffect::new));

    @Override
    public MapCodec<IfEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // The branch is picked before any effect runs, so effects that change the player's state
        // cannot switch lists partway through.
        for (StoryEffect effect : StoryDialogs.holds(condition, player) ? then : otherwise) {
            try {
                effect.apply(player, ctx);
            } catch (RuntimeException e) {
                LibWoverStory.C.LOG.error(
                        "An effect of a wover:if in " + ctx.screen().identifier() + " failed",
                        e
                );
            }
        }
    }
}
