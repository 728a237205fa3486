/*
 * Decodes a compass identifier and a compass location from effect data and, when applied, hands
 * both with the acting player to EntangledCompasses.disentangle, which does all the work.
 */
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
 * Disentangles a compass at a location.
 */
@ApiStatus.Internal
public record DisentangleEffect(Identifier compass, CompassLocation location) implements StoryEffect {
    /**
     * Both fields are required, so data lacking either fails to decode.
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
        // The story context is not used here; only the player, compass and location reach the
        // helper.
        EntangledCompasses.disentangle(player, compass, location);
    }
}
