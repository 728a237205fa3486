package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.CompassLocation;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.EntangledCompasses;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Disentangle a player's compass ({@link StoryEffect}) - the opposite of
 * {@link EntangleEffect} ({@link EntangledCompasses#disentangle}).
 *
 * @param compass  the compass
 * @param location what the compass has been pointing towards
 */
@ApiStatus.Internal
public record DisentangleEffect(Identifier compass, CompassLocation location) implements StoryEffect {
    /**
     * Both fields are required, so decoding fails if either is absent.
     */
    public static final MapCodec<DisentangleEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("compass").forGetter(DisentangleEffect::compass),
            CompassLocation.CODEC.fieldOf("location").forGetter(DisentangleEffect::location)
    ).apply(i, DisentangleEffect::new));

    @Override
    public MapCodec<DisentangleEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // Only the compass of the player the effect runs for is changed.
        EntangledCompasses.disentangle(player, compass, location);
    }
}
