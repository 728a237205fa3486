package de.seltavel.wover.story.api;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.predicates.DataComponentMatchers;
import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.advancements.predicates.MinMaxBounds;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Counted item requirement: a {@link #items() set of items} plus a
 * {@link #count() quantity}.
 * <p>It can instead carry a vanilla {@linkplain #predicate item predicate}:
 * {@link #matches} then tests the predicate rather than the bare {@link #items() items}.
 *
 * <p>When a {@link #pointsTo() points-to marker} is set, only stacks whose pointer
 * component points at that NPC match.
 */
public record StoryItemMatch(
        HolderSet<Item> items, int count, Optional<Identifier> pointsTo,
        Optional<ItemPredicate> predicate
) {
    /**
     * Either a bare item set or a full vanilla item predicate.
     */
    private static final Codec<Either<HolderSet<Item>, ItemPredicate>> ITEM_CODEC = Codec.either(
            RegistryCodecs.holderSet(Registries.ITEM), ItemPredicate.CODEC);

    /**
     * Encodes the predicate when one is set, else the bare item set. Decoding tries the item set
     * first and reads anything it rejects as an item predicate, whose own items (or an empty set)
     * fill items. The count defaults to 1 and must be positive.
     */
    public static final MapCodec<StoryItemMatch> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ITEM_CODEC.fieldOf("item").forGetter(m ->
                    m.predicate
                            .map(Either::<HolderSet<Item>, ItemPredicate>right)
                            .orElseGet(() -> Either.left(m.items))),
            ExtraCodecs.POSITIVE_INT.optionalFieldOf("count", 1).forGetter(StoryItemMatch::count),
            Identifier.CODEC.optionalFieldOf("points_to").forGetter(StoryItemMatch::pointsTo)
    ).apply(i, (item, count, pointsTo) -> item.map(
            items -> new StoryItemMatch(items, count, pointsTo),
            pred -> new StoryItemMatch(
                    pred.items().orElseGet(HolderSet::empty), count, pointsTo, Optional.of(pred)))));

    public static final Codec<StoryItemMatch> CODEC = MAP_CODEC.codec();

    /**
     * No predicate, so matches falls back to testing the stack's item against items.
     */
    public StoryItemMatch(HolderSet<Item> items, int count, Optional<Identifier> pointsTo) {
        this(items, count, pointsTo, Optional.empty());
    }

    /**
     * A predicate-backed match: stacks are tested against the full predicate, {@code items}
     * is the predicate's item set (empty when it has none).
     */
    public static StoryItemMatch of(ItemPredicate predicate, int count) {
        // items only mirrors the predicate's item set here; matching always goes through the
        // predicate.
        return new StoryItemMatch(predicate.items().orElseGet(HolderSet::empty), count,
                Optional.empty(), Optional.of(predicate));
    }

    /** Sugar for a built predicate with a count of 1. */
    public static StoryItemMatch of(ItemPredicate.Builder predicate) {
        return of(predicate.build(), 1);
    }

    /**
     * Matches {@code item} stacks whose pointer component points at {@code npc}.
     */
    public static StoryItemMatch compassFor(ItemLike item, NpcKey npc) {
        // The pointer check sits inside the predicate's component matchers, not in pointsTo, so
        // this match still encodes as a predicate and pointsTo stays empty.
        return of(new ItemPredicate(
                Optional.of(HolderSet.direct(item.asItem().builtInRegistryHolder())),
                MinMaxBounds.Ints.ANY,
                new DataComponentMatchers(
                        DataComponentExactPredicate.EMPTY,
                        Map.of(StoryDataComponents.POINTER_PREDICATE, new StoryPointerPredicate(npc.key().identifier())))),
                1);
    }

    /**
     * Matches {@code item} stacks that hold {@code npc} as their vessel component.
     */
    public static StoryItemMatch vesselFor(ItemLike item, NpcKey npc) {
        return withComponent(item, StoryDataComponents.VESSEL_NPC, npc.key().identifier());
    }

    /** Matches {@code item} stacks carrying exactly {@code value} for {@code type}. */
    private static <T> StoryItemMatch withComponent(
            ItemLike item, DataComponentType<T> type, T value
    ) {
        // Stack size is left unbounded here; the required quantity lives in count, summed across
        // stacks.
        return of(new ItemPredicate(
                Optional.of(HolderSet.direct(item.asItem().builtInRegistryHolder())),
                MinMaxBounds.Ints.ANY,
                new DataComponentMatchers(
                        DataComponentExactPredicate.builder().expect(type, value).build(),
                        Map.of())),
                1);
    }

    /**
     * Empty stacks never match, whatever the predicate says. pointsTo is checked on top of the
     * kind test, not instead of it.
     */
    public boolean matches(ItemStack stack) {
        if (stack.isEmpty()) return false;
        boolean kindMatch = predicate.isPresent()
                ? predicate.get().test(stack)
                : items.contains(stack.typeHolder());
        if (!kindMatch) return false;
        if (pointsTo.isEmpty()) return true;
        // A stack with no pointer component, or a pointer with no NPC, fails a pointsTo check.
        var pointer = stack.get(StoryDataComponents.POINTER);
        return pointer != null && pointer.npc().filter(pointsTo.get()::equals).isPresent();
    }

    /** Total qty of matching stacks in {@code player}'s inventory. */
    public int countIn(ServerPlayer player) {
        // Whole stacks are summed, so the total can exceed count.
        int total = 0;
        for (ItemStack stack : player.getInventory()) {
            if (matches(stack)) total += stack.getCount();
        }
        return total;
    }

    public boolean isIn(ServerPlayer player) {
        return countIn(player) >= count;
    }

    /**
     * Remove up to {@link #count} of matching items from the player's inventory. Returns
     * the actually-removed stack (empty if nothing was taken); shrinks the source slots
     * in place and marks the inventory changed.
     */
    public ItemStack takeFrom(ServerPlayer player) {
        Inventory inv = player.getInventory();
        ItemStack taken = ItemStack.EMPTY;
        // Not all-or-nothing: with too few matches, whatever exists is still removed. Callers
        // wanting the full amount check isIn first.
        int remaining = count;
        for (int slot = 0; slot < inv.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inv.getItem(slot);
            if (!matches(stack)) continue;
            // For example, count 5 over slots holding 3 and 4 takes 3, then 2, leaving 2 in the
            // second slot.
            int grab = Math.min(remaining, stack.getCount());
            if (taken.isEmpty()) {
                // Later matching stacks only add to the count, so the result carries the first
                // matched stack's components.
                taken = stack.copyWithCount(grab);
            } else {
                taken.grow(grab);
            }
            stack.shrink(grab);
            remaining -= grab;
        }
        // The inventory is only marked changed when at least one item was removed.
        if (!taken.isEmpty()) inv.setChanged();
        return taken;
    }
}
