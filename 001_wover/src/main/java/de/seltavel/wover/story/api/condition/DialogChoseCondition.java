package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.DialogDefinition;
import de.seltavel.wover.story.api.DialogKey;
import de.seltavel.wover.story.api.DialogOption;
import de.seltavel.wover.story.api.DialogRegistry;
import de.seltavel.wover.story.api.StoryPlayerData;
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
 * Did the player make {@code option} in {@code dialog} before?
 */
public record DialogChoseCondition(ResourceKey<DialogDefinition> dialog, String option) implements LootItemCondition {
    /**
     * A missing option decodes as "", which isAny reads as any answered option.
     */
    public static final MapCodec<DialogChoseCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DialogRegistry.KEY_CODEC.fieldOf("dialog").forGetter(DialogChoseCondition::dialog),
            Codec.STRING.optionalFieldOf("option", "").forGetter(DialogChoseCondition::option)
    ).apply(i, DialogChoseCondition::new));

    public static LootItemCondition.Builder chose(DialogKey dialog, String option) {
        return () -> new DialogChoseCondition(dialog.key(), option);
    }

    /**
     * Did the player make <b>any</b> answered choice in {@code dialog}?
     * <p>
     * Answered, not merely seen: only chosen options that are marked as asked count. Dialogs with no
     * option marked as asked can not be met this way; use {@link DialogSeenCondition} for those.
     */
    public static LootItemCondition.Builder choseAny(DialogKey dialog) {
        return () -> new DialogChoseCondition(dialog.key(), "");
    }

    public boolean isAny() {
        return option.isEmpty();
    }

    @Override
    public MapCodec<DialogChoseCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext context) {
        // Without a player there is no choice record, so the condition fails.
        ServerPlayer player = ConditionSupport.player(context);
        if (player == null) return false;

        StoryPlayerData data = StoryState.get(context.getLevel().getServer()).player(player.getUUID());
        // A named option is checked straight against the record, whether or not it is marked as
        // asked.
        if (!isAny()) return data.hasChosen(dialog, option);

        // Only answered options count, see choseAny
        Set<String> answered = data.chosenOptions(dialog);
        // Nothing chosen in this dialog means a fail, without a registry lookup.
        if (answered.isEmpty()) return false;
        DialogDefinition def = context.getLevel().getServer().registryAccess()
                .lookupOrThrow(DialogRegistry.DIALOG_REGISTRY).getValue(dialog);
        if (def == null) return true; // definition missing; the recorded choices are all we know
        // Recorded ids that are not options in the current definition never count, and neither do
        // options that are not marked as asked.
        for (DialogOption o : def.options()) {
            if (o.markAsked() && answered.contains(o.id())) return true;
        }
        return false;
    }
}
