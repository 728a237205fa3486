package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * A serializable list of trade offers, each with its own use limit, restock and supply basis.
 * Built with {@link TradeTableBuilder} and registered in {@link TradeTableRegistry}.
 */
public record TradeTable(List<Offer> offers, Stock stock) {
    /** Max uses an {@link Offer} starts with when the datapack doesn't say. */
    public static final int DEFAULT_MAX_USES = 4;

    /**
     * A missing "stock" decodes as PLAYER, the same default as the one-argument constructor.
     * "offers" is required, but an empty list decodes.
     */
    public static final Codec<TradeTable> CODEC = RecordCodecBuilder.create(i -> i.group(
            Offer.CODEC.listOf().fieldOf("offers").forGetter(TradeTable::offers),
            Stock.CODEC.optionalFieldOf("stock", Stock.PLAYER).forGetter(TradeTable::stock)
    ).apply(i, TradeTable::new));

    /**
     * Keeps code-built tables on the same PLAYER default that the codec uses for a missing
     * "stock".
     */
    public TradeTable(List<Offer> offers) {
        this(offers, Stock.PLAYER);
    }

    /**
     * Who a {@link TradeTable}'s supply is shared among.
     */
    public enum Stock {
        /**
         * Each player gets their own supply.
         */
        PLAYER,
        /**
         * The supply is shared by everyone.
         */
        WORLD;

        public static final Codec<Stock> CODEC = WoverCodecs.enumOf(Stock.class);
    }

    /**
     * A serializable price: an item, a count and the data components it must match;
     * translated to vanilla's runtime {@link ItemCost} by {@link #toItemCost()}.
     */
    public record Cost(Item item, int count, DataComponentExactPredicate components) {
        /**
         * Decoded counts must be 1..99 and default to 1. A missing "components" becomes the empty
         * predicate, which puts no component requirement on the paid item.
         */
        public static final Codec<Cost> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(Cost::item),
                Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(Cost::count),
                DataComponentExactPredicate.CODEC.optionalFieldOf("components", DataComponentExactPredicate.EMPTY)
                                                 .forGetter(Cost::components)
        ).apply(i, Cost::new));

        /**
         * These factories do not apply the codec's 1..99 count range.
         */
        public static Cost of(Item item, int count) {
            return new Cost(item, count, DataComponentExactPredicate.EMPTY);
        }

        public static Cost of(Item item) { return of(item, 1); }

        public ItemCost toItemCost() {
            // The item's built-in registry holder is passed, so the item must come from the
            // built-in item registry.
            return new ItemCost(item.builtInRegistryHolder(), count, components);
        }
    }

    /**
     * A serializable trade result: an item, a count and the data components to apply;
     * translated to vanilla's runtime {@link ItemStack} by {@link #toStack()}.
     */
    public record Result(Item item, int count, DataComponentPatch components) {
        /**
         * Same field rules as Cost: "count" is 1..99 and defaults to 1, and a missing "components"
         * applies an empty patch.
         */
        public static final Codec<Result> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(Result::item),
                Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(Result::count),
                DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY)
                                        .forGetter(Result::components)
        ).apply(i, Result::new));

        public static Result of(Item item, int count) {
            return new Result(item, count, DataComponentPatch.EMPTY);
        }

        public static Result of(Item item) { return of(item, 1); }

        public ItemStack toStack() {
            // A new stack is built on every call, so callers can change the result without
            // touching this record.
            return new ItemStack(item.builtInRegistryHolder(), count, components);
        }
    }

    /**
     * One entry of a {@link TradeTable}: a cost/result pair, how many times it can be sold
     * before it restocks (`max_uses <= 0` never sells out), its conditions, and its optional
     * {@link #minRelationship}/{@link #restock}/{@link #stock} settings (see {@link #stockIn}).
     */
    public record Offer(
            Cost cost,
            Optional<Cost> costB,
            Result result,
            int maxUses,
            List<LootItemCondition> condition,
            Optional<RelationshipValue> minRelationship,
            Optional<Long> restock,
            Optional<Stock> stock
    ) {
        /**
         * "max_uses" cannot decode below 0, and 0 means unlimited. "restock" goes through
         * StoryDuration into ticks. A missing "condition" becomes an empty list.
         */
        public static final Codec<Offer> CODEC = RecordCodecBuilder.create(i -> i.group(
                Cost.CODEC.fieldOf("buy").forGetter(Offer::cost),
                Cost.CODEC.optionalFieldOf("buy_b").forGetter(Offer::costB),
                Result.CODEC.fieldOf("sell").forGetter(Offer::result),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("max_uses", DEFAULT_MAX_USES)
                     .forGetter(Offer::maxUses),
                LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("condition", List.of()).forGetter(Offer::condition),
                RelationshipValue.CODEC.optionalFieldOf("min_relationship").forGetter(Offer::minRelationship),
                StoryDuration.CODEC.optionalFieldOf("restock").forGetter(Offer::restock),
                Stock.CODEC.optionalFieldOf("stock").forGetter(Offer::stock)
        ).apply(i, Offer::new));

        public Offer(Cost cost, Optional<Cost> costB, Result result, int maxUses, List<LootItemCondition> condition) {
            // Relationship minimum, restock and stock override are all left empty, so the table's
            // defaults apply.
            this(cost, costB, result, maxUses, condition, Optional.empty(), Optional.empty(), Optional.empty());
        }

        public Offer(Cost cost, Result result, int maxUses) {
            this(cost, Optional.empty(), result, maxUses, List.of());
        }

        public static Offer of(Cost cost, Result result) {
            return new Offer(cost, result, DEFAULT_MAX_USES);
        }

        public static Offer of(ItemLike buyItem, int buyCount, ItemLike sellItem, int sellCount) {
            return of(Cost.of(buyItem.asItem(), buyCount), Result.of(sellItem.asItem(), sellCount));
        }

        public Offer buyB(Cost costB) {
            // Every modifier returns a new Offer and carries all other fields over. Add a field to
            // each copy when extending the record.
            return new Offer(cost, Optional.of(costB), result, maxUses, condition, minRelationship, restock, stock);
        }

        public Offer buyB(ItemLike item, int count) { return buyB(Cost.of(item.asItem(), count)); }

        public Offer maxUses(int maxUses) {
            return new Offer(cost, costB, result, maxUses, condition, minRelationship, restock, stock);
        }

        /** Restock this offer after the given number of ticks. */
        public Offer restock(long ticks) {
            return new Offer(cost, costB, result, maxUses, condition, minRelationship, Optional.of(ticks), stock);
        }

        /** Restock this offer after the given {@link StoryDuration} string. */
        public Offer restock(String duration) {
            // A duration that does not parse throws IllegalArgumentException at build time.
            return restock(StoryDuration.parse(duration).getOrThrow(IllegalArgumentException::new));
        }

        /** Supply this offer on a different basis than the {@link TradeTable} that owns it. */
        public Offer stock(Stock stock) {
            return new Offer(cost, costB, result, maxUses, condition, minRelationship, restock, Optional.of(stock));
        }

        /** Only offer this trade when `more` all hold - returns a new builder step. */
        public Offer when(LootItemCondition.Builder... more) {
            // Copies the existing conditions before appending, so the original offer is left
            // unchanged. With no arguments the result keeps the same conditions.
            List<LootItemCondition> all = new ArrayList<>(condition);
            for (LootItemCondition.Builder c : more) all.add(c.build());
            return new Offer(cost, costB, result, maxUses, List.copyOf(all), minRelationship, restock, stock);
        }

        /** Only offer this trade once relationship reaches `stage`. */
        public Offer minRelationship(RelationshipStage stage) {
            return new Offer(cost, costB, result, maxUses, condition, Optional.of(RelationshipValue.of(stage)), restock, stock);
        }

        /** Only offer this trade once relationship reaches an exact `points` value. */
        public Offer minRelationship(int points) {
            return new Offer(cost, costB, result, maxUses, condition, Optional.of(RelationshipValue.of(points)), restock, stock);
        }

        /** Whether {@link #maxUses} caps this offer at all ({@code <= 0} means unlimited). */
        public boolean limited() {
            // Negative values, which only code can set, also count as unlimited.
            return maxUses > 0;
        }

        /** The relationship value {@link #minRelationship} resolves to, or {@link Integer#MIN_VALUE} for "no minimum". */
        public int requiredRelationship() {
            // A stage resolves to that stage's minimum. Otherwise the number must be present,
            // because OptionalInt.getAsInt throws when it is empty.
            return minRelationship
                    .map(m -> m.stage().map(RelationshipStage::min).orElseGet(() -> m.number().getAsInt()))
                    .orElse(Integer.MIN_VALUE);
        }

        /** Whether an actor whose relationship is `level` meets this offer's requirement. */
        public boolean allowsRelationship(int level) {
            // With no minimum the bound is Integer.MIN_VALUE, so every level passes.
            return level >= requiredRelationship();
        }

        /** This offer's own supply basis, falling back to `table`'s when not overridden. */
        public Stock stockIn(Stock table) {
            return stock.orElse(table);
        }

        /**
         * When this offer's current batch begins: `batchAnchor` if it has its own
         * {@link #restock}, otherwise `clock`.
         */
        public long batchStart(long batchAnchor, long clock) {
            // Only offers with their own restock keep a separate batch anchor. All others follow
            // the shared clock.
            return restock.isPresent() ? batchAnchor : clock;
        }

        /**
         * The uses still counted against this offer from a stored count: 0 when unlimited or
         * restocked, otherwise the stored count clamped to {@link #maxUses}. With a
         * {@link #restock} the offer is back once that many ticks have passed since
         * `lastRestock`; without one, once a new {@link TradeStock#dayOf day} has begun.
         */
        public int usesNow(int stored, long lastRestock, long batchStart, long now) {
            // Unlimited offers and empty or negative stored counts always report 0 uses.
            if (!limited() || stored <= 0) return 0;
            // Restock counts from batchStart, not now. For example, restock 24000, lastRestock
            // 1000 and batchStart 25000 give 24000 >= 24000, so the offer is back. A restock of 0
            // is never back this way.
            boolean back = restock.isPresent()
                    ? restock.get() > 0 && batchStart - lastRestock >= restock.get()
                    : TradeStock.dayOf(now) > TradeStock.dayOf(lastRestock);
            // Clamped to the current limit, so stored 7 with maxUses 4 gives 4.
            return back ? 0 : Math.min(stored, maxUses);
        }

        /**
         * This offer as a {@link MerchantOffer} with `uses` already spent and its price cut by
         * `discount`; an unlimited offer gets {@link Integer#MAX_VALUE} max uses.
         */
        public MerchantOffer toMerchantOffer(int uses, int discount) {
            // Unlimited offers get Integer.MAX_VALUE, so the merchant never shows them as sold
            // out.
            int max = limited() ? maxUses : Integer.MAX_VALUE;
            MerchantOffer offer = new MerchantOffer(
                    cost.toItemCost(),
                    costB.map(Cost::toItemCost),
                    result.toStack(),
                    limited() ? Math.max(0, Math.min(uses, max)) : 0,
                    max,
                    0,
                    0
            );
            // A positive discount lowers the first cost's count, so 10 with discount 3 becomes 7.
            // Zero or negative discounts leave the price as is.
            if (discount > 0) offer.setSpecialPriceDiff(-discount);
            return offer;
        }

        public MerchantOffer toMerchantOffer(int uses) { return toMerchantOffer(uses, 0); }
    }
}
