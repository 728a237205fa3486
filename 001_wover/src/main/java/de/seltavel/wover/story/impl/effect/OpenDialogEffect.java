/*
 * Decodes an effect holding a dialog key and, when it runs, asks StoryDialogs to open that dialog
 * for the player who triggered it.
 */
package de.seltavel.wover.story.impl.effect;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.DialogDefinition;
import de.seltavel.wover.story.api.DialogRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.impl.StoryDialogs;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Opens another dialog for the player.
 */
@ApiStatus.Internal
public record OpenDialogEffect(ResourceKey<DialogDefinition> dialog) implements StoryEffect {
    /**
     * The "dialog" field is required, and its key is read through DialogRegistry.KEY_CODEC.
     */
    public static final MapCodec<OpenDialogEffect> CODEC = RecordCodecBuilder
            .mapCodec(i -> i
                    .group(DialogRegistry.KEY_CODEC
                                   .fieldOf("dialog")
                                   .forGetter(OpenDialogEffect::dialog))
                    .apply(i, OpenDialogEffect::new));

    @Override
    public MapCodec<OpenDialogEffect> codec() {
        return CODEC;
    }

    @Override
    public void apply(ServerPlayer player, StoryEffectContext ctx) {
        // Only the player and the dialog key are used; nothing from the effect context, such as
        // the speaker or the quest, is passed on.
        StoryDialogs.open(player, dialog, false);
    }
}
