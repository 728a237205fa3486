/*
 * Decodes an effect naming an advancement. When it runs, it looks the advancement up on the server
 * and awards the player each criterion still missing, which completes the advancement. An unknown
 * identifier is logged and skipped.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Grants an advancement by awarding all of its remaining criteria.
 */
@ApiStatus.Internal
public record GrantAdvancementEffect(Identifier advancement) implements StoryEffect {
    public static final MapCodec<GrantAdvancementEffect> CODEC = RecordCodecBuilder
            .mapCodec(i -> i
                    .group(Identifier.CODEC
                            .fieldOf("advancement")
                            .forGetter(GrantAdvancementEffect::advancement))
                    .apply(i, GrantAdvancementEffect::new));

    @Override
    public MapCodec<GrantAdvancementEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // The lookup yields null for an identifier the server does not know.
        AdvancementHolder holder = ctx.server().getAdvancements().get(advancement);
        if (holder == null) {
            // The warning names the context's screen identifier so that the dialog at fault can be
            // found.
            LibWoverStory.C.LOG.warn(
                    "Dialog {} grants the unknown advancement {}",
                    ctx.screen().identifier(),
                    advancement
            );
            return;
        }

        // An advancement that is already done has no remaining criteria, so the loop awards
        // nothing; progress is started if the player had none.
        PlayerAdvancements advancements = player.getAdvancements();
        // The remaining criteria are copied first, since awarding one changes them.
        for (String criterion : List.copyOf(toList(advancements.getOrStartProgress(holder).getRemainingCriteria())))
            advancements.award(holder, criterion);
    }

    /**
     * Copies an Iterable into a list, since List.copyOf needs a collection; the result is a fresh,
     * changeable ArrayList.
     */
    private static List<String> toList(java.lang.Iterable<String> criteria) {
        List<String> result = new ArrayList<>();
        criteria.forEach(result::add);
        return result;
    }
}
