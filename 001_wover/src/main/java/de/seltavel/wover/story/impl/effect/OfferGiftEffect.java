/*
 * Decodes an effect with an optional character key and an optional rule name. When it runs, it
 * picks the character, finds its entity on the server and asks Gifts to offer that entity's gift
 * to the player. If neither the effect nor the dialog names a character, this is logged and the
 * effect does nothing.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.Gifts;
import de.seltavel.wover.story.impl.NpcKeyImpl;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Has a character offer the player a gift, optionally by a named rule.
 */
@ApiStatus.Internal
public record OfferGiftEffect(Optional<ResourceKey<NpcDefinition>> npc, Optional<String> rule) implements StoryEffect {
    /**
     * Both fields are optional; an absent field decodes to Optional.empty rather than failing.
     */
    public static final MapCodec<OfferGiftEffect> CODEC = RecordCodecBuilder
            .mapCodec(i -> i
                    .group(NpcRegistry.KEY_CODEC
                                   .optionalFieldOf("npc")
                                   .forGetter(OfferGiftEffect::npc),
                           Codec.STRING
                                   .optionalFieldOf("rule")
                                   .forGetter(OfferGiftEffect::rule)
                    )
                    .apply(i, OfferGiftEffect::new));

    @Override
    public MapCodec<OfferGiftEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // A named character wins; the speaker is only asked for when no character is named.
        var target = npc.or(ctx::speaker);
        if (target.isEmpty()) {
            // No character to offer the gift: an error in the dialog data.
            LibWoverStory.C.LOG.warn(
                    "wover:offer_gift in {} names no character and the dialog has no speaker",
                    ctx.dialog().identifier()
            );
            return;
        }

        // If the character has no entity on the server, nothing is offered and nothing is logged;
        // the rule is passed on as it is, empty or not.
        new NpcKeyImpl(target.get())
                .entity(ctx.server())
                .ifPresent(body -> Gifts.offer(body, player, rule));
    }
}
