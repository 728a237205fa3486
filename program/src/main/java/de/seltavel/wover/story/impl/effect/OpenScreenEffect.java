/*
 * Opens a story screen, named by a resource key decoded from the required "screen" field, for the
 * player the effect is applied to.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.StoryScreens;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Opens another story screen for the player.
 */
@ApiStatus.Internal
public record OpenScreenEffect(ResourceKey<ScreenDefinition> screen) implements StoryEffect {
    /**
     * The key is decoded with ScreenRegistry.KEY_CODEC, so the field holds a screen identifier
     * rather than an inline screen definition.
     */
    public static final MapCodec<OpenScreenEffect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ScreenRegistry.KEY_CODEC.fieldOf("screen").forGetter(OpenScreenEffect::screen)
    ).apply(i, OpenScreenEffect::new));

    @Override
    public MapCodec<OpenScreenEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // The context is not read here, so the result depends only on the player and the stored
        // key.
        StoryScreens.open(player, screen, false);
    }
}
