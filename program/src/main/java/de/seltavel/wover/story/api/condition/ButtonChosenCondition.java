/*
 * Loot condition that reads a player's entry in the server-wide StoryState to check button choices
 * on one screen. Datapack JSON gives a "screen" and an optional "button", and the chosen and
 * chosenAny builders produce the same two forms from keys. It needs the THIS_ENTITY context and is
 * false when no player is found there.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.ButtonAfterChosen;
import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.ButtonKey;
import de.seltavel.wover.story.api.ButtonRegistry;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenKey;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.ConditionSupport;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** True once the named button has been chosen on the screen, or, with no
 * button named, once any chosen button there is not one that is kept after
 * being chosen. */
public record ButtonChosenCondition(ResourceKey<ScreenDefinition> screen,
                                    Optional<ResourceKey<ButtonDefinition>> button) implements LootItemCondition {
    public static final MapCodec<ButtonChosenCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ScreenRegistry.KEY_CODEC.fieldOf("screen").forGetter(ButtonChosenCondition::screen),
            ButtonRegistry.KEY_CODEC.optionalFieldOf("button").forGetter(ButtonChosenCondition::button))
            .apply(i, ButtonChosenCondition::new));

    public static LootItemCondition.Builder chosen(ScreenKey screen, ButtonKey button) {
        return () -> new ButtonChosenCondition(screen.key(), Optional.of(button.key()));
    }

    public static LootItemCondition.Builder chosenAny(ScreenKey screen) {
        return () -> new ButtonChosenCondition(screen.key(), Optional.empty());
    }

    /** Whether any button on the screen counts, rather than one named button. */
    public boolean isAny() {
        return button.isEmpty();
    }

    @Override
    public MapCodec<ButtonChosenCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext context) {
        var player = ConditionSupport.player(context);
        // A non-player or missing entity makes the condition false rather than throwing.
        if (player == null) return false;
        var data = StoryState
                .get(context.getLevel().getServer()).player(player.getUUID());
        // A named button is a direct lookup; the registry scan below runs only for the any-button
        // form.
        if (button.isPresent()) return data.hasChosenButton(screen, button.get());

        // Chosen buttons are stored as id strings, so each one is parsed back into a registry key.
        Set<String> chosen = data.chosenButtons(screen);
        if (chosen.isEmpty()) return false;
        var buttons = context.getLevel().getServer().registryAccess()
                .lookupOrThrow(ButtonRegistry.BUTTON_REGISTRY);
        for (String id : chosen) {
            var buttonId = Identifier.tryParse(id);
            var def = buttonId == null ? null : buttons.getValue(ButtonRegistry.createKey(buttonId));
            // Unparsable ids and buttons missing from the registry count as real choices, as do
            // buttons whose afterChosen is anything but KEEP. For choices {keep_btn, gone_btn},
            // where gone_btn has no definition, the condition passes through gone_btn.
            if (def == null || def.afterChosen() != ButtonAfterChosen.KEEP) return true;
        }
        // Reached only when every chosen button resolved to a KEEP button.
        return false;
    }
}
