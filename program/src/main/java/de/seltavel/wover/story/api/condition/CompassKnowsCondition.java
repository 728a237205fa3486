/*
 * Loot condition that asks EntangledCompasses whether a player has learned a given location for a
 * compass item. The compass is stored as an item identifier, so datapack JSON names it under
 * "compass" next to a "location". Without a player in the THIS_ENTITY context it is false.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.CompassLocation;
import de.seltavel.wover.story.impl.ConditionSupport;
import de.seltavel.wover.story.impl.EntangledCompasses;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** True once the player knows the location for a compass, identified by its
 * item id — see {@link EntangledCompasses}. */
public record CompassKnowsCondition(Identifier compass, CompassLocation location) implements LootItemCondition {
    public static final MapCodec<CompassKnowsCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("compass").forGetter(CompassKnowsCondition::compass),
            CompassLocation.CODEC.fieldOf("location").forGetter(CompassKnowsCondition::location))
            .apply(i, CompassKnowsCondition::new));

    public static LootItemCondition.Builder knows(Item compass, CompassLocation location) {
        // The condition is built once here, and the builder returns that same instance on every
        // build; this works because the record is immutable.
        CompassKnowsCondition condition = new CompassKnowsCondition(BuiltInRegistries.ITEM.getKey(compass), location);
        return () -> condition;
    }

    @Override
    public MapCodec<CompassKnowsCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext context) {
        var player = ConditionSupport.player(context);
        // The null check short-circuits, so EntangledCompasses is asked only about actual players.
        return player != null && EntangledCompasses.knows(player, compass, location);
    }
}
