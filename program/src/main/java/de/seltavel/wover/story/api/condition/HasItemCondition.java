/*
 * Loot condition that sums the sizes of the player's inventory stacks that match an ItemPredicate
 * and, when points_to is set, carry a story pointer to that NPC, then passes once the sum reaches
 * count. The codec defaults count to 1 and accepts only positive counts. has(StoryItemMatch)
 * builds a predicate from the match's item set when the match brings no predicate of its own. test
 * stops at the first stack that brings the running total up to count.
 */
package de.seltavel.wover.story.api.condition;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryItemMatch;
import de.seltavel.wover.story.api.StoryPointer;
import de.seltavel.wover.story.impl.ConditionSupport;

import java.util.Optional;
import java.util.Set;

import net.minecraft.advancements.predicates.DataComponentMatchers;
import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.advancements.predicates.MinMaxBounds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * Passes only when the player carries {@code count} or more items matching an
 * {@link ItemPredicate}. With {@code points_to} set, the stack also has to point at that NPC.
 */
public record HasItemCondition(ItemPredicate item, int count, Optional<Identifier> pointsTo) implements LootItemCondition {
    public HasItemCondition(ItemPredicate item, int count) {
        this(item, count, Optional.empty());
    }

    public static final MapCodec<HasItemCondition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ItemPredicate.CODEC.fieldOf("item").forGetter(HasItemCondition::item),
            ExtraCodecs.POSITIVE_INT.optionalFieldOf("count", 1).forGetter(HasItemCondition::count),
            Identifier.CODEC.optionalFieldOf("points_to").forGetter(HasItemCondition::pointsTo)
    ).apply(i, HasItemCondition::new));

    public static LootItemCondition.Builder has(ItemPredicate item) {
        return () -> new HasItemCondition(item, 1);
    }

    public static LootItemCondition.Builder has(StoryItemMatch match) {
        // Fallback predicate with only the item set, ANY count bounds and ANY component matchers,
        // so any stack of those items matches.
        ItemPredicate predicate = match.predicate().orElseGet(() -> new ItemPredicate(
                Optional.of(match.items()), MinMaxBounds.Ints.ANY, DataComponentMatchers.ANY
        ));
        return () -> new HasItemCondition(predicate, match.count(), match.pointsTo());
    }

    private boolean pointsAt(ItemStack stack) {
        // Without points_to every stack passes this check.
        if (pointsTo.isEmpty()) return true;
        StoryPointer pointer = stack.get(StoryDataComponents.POINTER);
        // The stack needs the POINTER component and its npc must equal the target, so a pointer
        // that holds no npc fails.
        return pointer != null && pointer.npc().filter(pointsTo.get()::equals).isPresent();
    }

    @Override
    public MapCodec<HasItemCondition> codec() {
        return MAP_CODEC;
    }

    @Override
    public Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of(LootContextParams.THIS_ENTITY);
    }

    @Override
    public boolean test(LootContext context) {
        ServerPlayer player = ConditionSupport.player(context);
        // No player in the context fails the condition before any inventory is read.
        if (player == null) return false;
        int found = 0;
        for (ItemStack stack : player.getInventory()) {
            if (!stack.isEmpty() && item.test(stack) && pointsAt(stack)) {
                // Whole stack sizes are added: with count 5, stacks of 3 and 3 reach 6 on the
                // second stack and pass.
                found += stack.getCount();

                if (found >= count) return true;
            }
        }
        return false;
    }
}
