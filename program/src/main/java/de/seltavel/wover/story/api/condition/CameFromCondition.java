/*
 * Loot condition that compares the player's recorded screen origin from StoryScreens with a single
 * target. Decoding fails unless exactly one of "screen" and "button" is present, and the screen
 * and button builders each set only one field. That leaves test to check only which side is
 * filled.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.ButtonKey;
import de.seltavel.wover.story.api.ButtonRegistry;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenKey;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.impl.ConditionSupport;
import de.seltavel.wover.story.impl.StoryScreens;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** True when the player's {@link StoryScreens origin} matches the named
 * screen or button.
 * <p>
 * Identifies its target with either a screen or a button, never both, hence
 * the validated codec.
 */
public record CameFromCondition(Optional<ResourceKey<ScreenDefinition>> screen,
                                Optional<ResourceKey<ButtonDefinition>> button) implements LootItemCondition {
    public static final MapCodec<CameFromCondition> MAP_CODEC = RecordCodecBuilder.<CameFromCondition>mapCodec(i -> i.group(
            ScreenRegistry.KEY_CODEC.optionalFieldOf("screen").forGetter(CameFromCondition::screen),
            ButtonRegistry.KEY_CODEC.optionalFieldOf("button").forGetter(CameFromCondition::button))
            .apply(i, CameFromCondition::new))
            .validate(c -> c.screen.isPresent() == c.button.isPresent()
                    ? DataResult.error(() -> "wover:came_from needs exactly one of \"screen\" and \"button\"")
                    : DataResult.success(c));

    public static LootItemCondition.Builder screen(ScreenKey screen) {
        return () -> new CameFromCondition(Optional.of(screen.key()), Optional.empty());
    }

    public static LootItemCondition.Builder button(ButtonKey button) {
        return () -> new CameFromCondition(Optional.empty(), Optional.of(button.key()));
    }

    @Override
    public MapCodec<CameFromCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext context) {
        var player = ConditionSupport.player(context);
        if (player == null) return false;
        StoryScreens.Origin origin = StoryScreens.origin(player.getUUID());
        // Compares Optionals, so an origin with no screen never matches a named screen.
        if (screen.isPresent()) return origin.screen().equals(screen);
        // The isPresent check makes a condition with both fields empty, which decoding would
        // reject, evaluate to false.
        return button.isPresent() && origin.button().equals(button);
    }
}
