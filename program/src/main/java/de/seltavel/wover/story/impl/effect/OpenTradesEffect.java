/*
 * Decodes an effect with an optional character key. When it runs, it hands that character, or else
 * the dialog's speaker, to Trading.open for the player. With neither, a warning is logged and no
 * trades open.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.Trading;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Opens the trade list of a character.
 */
@ApiStatus.Internal
public record OpenTradesEffect(Optional<ResourceKey<NpcDefinition>> npc) implements StoryEffect {
    /**
     * The "npc" field is optional; leaving it out decodes to empty and defers to the speaker.
     */
    public static final MapCodec<OpenTradesEffect> CODEC = RecordCodecBuilder
            .mapCodec(i -> i
                    .group(NpcRegistry.KEY_CODEC
                                   .optionalFieldOf("npc")
                                   .forGetter(OpenTradesEffect::npc))
                    .apply(i, OpenTradesEffect::new));

    @Override
    public MapCodec<OpenTradesEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // Without a named character, the dialog's speaker opens their trades.
        var target = npc.or(ctx::speaker);
        if (target.isEmpty()) {
            // The log names the context's screen identifier to point at the dialog data at fault.
            LibWoverStory.C.LOG.warn(
                    "wover:open_trades in {} names no character and the dialog has no speaker",
                    ctx.screen().identifier()
            );
            return;
        }

        // The key is present here, since the empty case returned above.
        Trading.open(player, target.get());
    }
}
