/*
 * Loot condition that passes when the player taken from the loot context has been shown the dialog
 * named by its registry key, as recorded in the server's story state. The codec reads a single
 * "dialog" key field and seen builds the same condition from a DialogKey. test looks the player up
 * by UUID on each call and keeps nothing between calls, so the answer follows the stored state at
 * test time.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.DialogDefinition;
import de.seltavel.wover.story.api.DialogKey;
import de.seltavel.wover.story.api.DialogRegistry;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.ConditionSupport;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Has the player seen this dialog before?
 */
public record DialogSeenCondition(ResourceKey<DialogDefinition> dialog) implements LootItemCondition {
    public static final MapCodec<DialogSeenCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DialogRegistry.KEY_CODEC.fieldOf("dialog").forGetter(DialogSeenCondition::dialog)
    ).apply(i, DialogSeenCondition::new));

    public static LootItemCondition.Builder seen(DialogKey dialog) {
        return () -> new DialogSeenCondition(dialog.key());
    }

    @Override
    public MapCodec<DialogSeenCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        // Declared because test reads the player from the loot context's entity.
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext context) {
        ServerPlayer player = ConditionSupport.player(context);
        // A null from ConditionSupport.player fails the condition, and the && keeps the story
        // state from being read in that case.
        return player != null && StoryState.get(context.getLevel().getServer())
                .player(player.getUUID()).hasShown(dialog);
    }
}
