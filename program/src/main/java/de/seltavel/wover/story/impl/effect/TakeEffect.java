package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.api.StoryItemMatch;
import de.seltavel.wover.story.impl.ItemToasts;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;

/**
 * Takes an item from the player and tells them about it.
 *
 * @param match  which item and how many
 * @param fromNpc the character the player hands it over to, or absent to take it for the screen's
 *                speaker
 */
@ApiStatus.Internal
public record TakeEffect(
        StoryItemMatch match,
        Optional<ResourceKey<NpcDefinition>> fromNpc
) implements StoryEffect {
    /**
     * The item match fields sit directly in this effect's map through MAP_CODEC, not nested under
     * a key, and from_npc sits beside them.
     */
    public static final MapCodec<TakeEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            StoryItemMatch.MAP_CODEC.forGetter(TakeEffect::match),
            NpcRegistry.KEY_CODEC.optionalFieldOf("from_npc").forGetter(TakeEffect::fromNpc)
    ).apply(i, TakeEffect::new));

    @Override
    public MapCodec<TakeEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        ItemStack taken = match.takeFrom(player);
        // When nothing matched, no toast is shown and nothing else happens.
        if (taken.isEmpty()) return;

        // The recipient is from_npc, or else the screen's speaker. Both may be absent, and then an
        // empty Optional reaches ItemToasts.
        ItemToasts.took(ctx.server(), player, taken, fromNpc.or(ctx::speaker));
    }
}
