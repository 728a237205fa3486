/*
 * Picks a character, either the one named in the data or else the current screen's speaker. If
 * that character's entity can be found on the server, Gifts.offer makes a gift offer to the acting
 * player, using the optional rule name. With no character at all, it logs a warning naming the
 * screen and does nothing else.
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
 * Has a character offer a gift to the player.
 *
 * @param npc  the character, or absent to use the screen's speaker
 * @param rule the gift rule to use, or absent for the default
 */
@ApiStatus.Internal
public record OfferGiftEffect(
        Optional<ResourceKey<NpcDefinition>> npc,
        Optional<String> rule
) implements StoryEffect {
    /**
     * Both fields are optional; an absent npc falls back to the speaker in apply, and an absent
     * rule is passed on empty.
     */
    public static final MapCodec<OfferGiftEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcRegistry.KEY_CODEC.optionalFieldOf("npc").forGetter(OfferGiftEffect::npc),
            Codec.STRING.optionalFieldOf("rule").forGetter(OfferGiftEffect::rule)
    ).apply(i, OfferGiftEffect::new));

    @Override
    public MapCodec<OfferGiftEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // An explicit npc wins; the speaker supplier is only called when npc is empty, since
        // Optional.or is lazy.
        Optional<ResourceKey<NpcDefinition>> target = npc.or(ctx::speaker);
        if (target.isEmpty()) {
            // Logged rather than thrown, so apply simply returns and no gift is offered.
            LibWoverStory.C.LOG.warn("wover:offer_gift in {} names no character and the screen has no speaker", ctx.screen().identifier());
            return;
        }
        // When the character has no entity, ifPresent skips the offer silently; an empty rule is
        // forwarded for Gifts to handle.
        new NpcKeyImpl(target.get()).entity(ctx.server())
                .ifPresent(body -> Gifts.offer(body, player, rule));
    }
}
