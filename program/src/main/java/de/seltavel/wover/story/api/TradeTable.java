/*
 * Describes a merchant's offers as immutable records that decode from datapack JSON and turn into
 * vanilla MerchantOffer objects. Each Offer builder method returns a fresh copy with one field
 * changed, so offers are defined by chaining calls from Offer.of. The bookkeeping methods fit
 * together: stockIn picks the stock model, batchStart gives the start time that usesNow later
 * compares against, and the count from usesNow is what toMerchantOffer takes as uses. Cost and
 * Result wrap an item, a count from 1 to 99 and component data, and convert through the item's
 * built-in registry holder.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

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
 * A merchant's offer list as a datapack asset.
 *
 * <p>The table picks its own stock model, {@link Stock#PLAYER} by default or
 * {@link Stock#WORLD}; each offer may override it. {@link TradeStock} keeps
 * the bookkeeping.
 */
public record TradeTable(List<Offer> offers, Stock stock) {
    /**
     * An absent "stock" key decodes to PLAYER, so a table only needs "offers". The BiFunction cast
     * fixes which apply overload and which constructor the method reference binds to.
     */
    public static final Codec<TradeTable> CODEC = RecordCodecBuilder.create(i -> i.group(
            Offer.CODEC.listOf().fieldOf("offers").forGetter(TradeTable::offers),
            Stock.CODEC.optionalFieldOf("stock", Stock.PLAYER).forGetter(TradeTable::stock))
            .apply(i, (BiFunction<List<Offer>, Stock, TradeTable>) TradeTable::new));

    /**
     * Gives the PLAYER stock model, the same value the codec uses when the key is missing.
     */
    public TradeTable(List<Offer> offers) {
        this(offers, Stock.PLAYER);
    }

    /** The use count offers get when none is given. */
    public static final int DEFAULT_MAX_USES = 4;

    /** What a trade spends and gives. */
    public record Offer(Cost cost, Optional<Cost> costB, Result result, int maxUses, List<LootItemCondition> condition,
                        Optional<RelationshipValue> minRelationship, Optional<Long> restock,
                        Optional<Stock> stock) {
        /**
         * JSON keys differ from field names: "buy", "buy_b" and "sell". max_uses accepts 0 and up
         * and defaults to 4, and 0 makes the offer unlimited through limited(). condition defaults
         * to an empty list, which hides nothing. The three Optional fields stay empty when their
         * keys are absent, and restock is read into ticks through StoryDuration's codec.
         */
        public static final Codec<Offer> CODEC = RecordCodecBuilder.create(i -> i.group(
                        Cost.CODEC.fieldOf("buy").forGetter(Offer::cost),
                        Cost.CODEC.optionalFieldOf("buy_b").forGetter(Offer::costB),
                        Result.CODEC.fieldOf("sell").forGetter(Offer::result),
                        Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("max_uses", DEFAULT_MAX_USES)
                                .forGetter(Offer::maxUses),
                        LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("condition", List.of())
                                .forGetter(Offer::condition),
                        RelationshipValue.CODEC.optionalFieldOf("min_relationship")
                                .forGetter(Offer::minRelationship),
                        StoryDuration.CODEC.optionalFieldOf("restock").forGetter(Offer::restock),
                        Stock.CODEC.optionalFieldOf("stock").forGetter(Offer::stock))
                .apply(i, Offer::new));

        /** The core offer without relationship, restock or stock settings. */
        public Offer(Cost cost, Optional<Cost> costB, Result result, int maxUses, List<LootItemCondition> condition) {
            // Leaves relationship, restock and per-offer stock empty, so the offer needs no
            // relationship, gets spent uses back on a new day, and follows the table's stock
            // model.
            this(cost, costB, result, maxUses, condition, Optional.empty(), Optional.empty(), Optional.empty());
        }

        /** Buy for sell, always shown. */
        public Offer(Cost cost, Result result, int maxUses) {
            this(cost, Optional.empty(), result, maxUses, List.of());
        }

        public static Offer of(Cost cost, Result result) {
            // Uses DEFAULT_MAX_USES, so a plain offer can be traded 4 times before it runs out.
            return new Offer(cost, result, DEFAULT_MAX_USES);
        }

        public static Offer of(ItemLike item, int count, ItemLike sell, int sellCount) {
            // Converts both ItemLike arguments to items; the cost carries no component requirement
            // and the result no component patch.
            return of(Cost.of(item.asItem(), count), Result.of(sell.asItem(), sellCount));
        }

        /** Second component for the cost. */
        public Offer buyB(Cost costB) {
            // Returns a new Offer and leaves this one untouched, so one base offer can be reused
            // for several variants.
            return new Offer(cost, Optional.of(costB), result, maxUses, condition,
                    minRelationship, restock, stock);
        }

        public Offer buyB(ItemLike item, int count) {
            return buyB(Cost.of(item.asItem(), count));
        }

        public Offer maxUses(int maxUses) {
            // A value of 0 turns the offer unlimited; see limited().
            return new Offer(cost, costB, result, maxUses, condition, minRelationship, restock, stock);
        }

        /** How long a spent offer stays unavailable before restocking. Without
         * it, spent uses come back on the next day; with {@code 0} they never
         * come back. See {@link TradeStock}. */
        public Offer restock(long ticks) {
            return new Offer(cost, costB, result, maxUses, condition, minRelationship,
                    Optional.of(ticks), stock);
        }

        public Offer restock(String duration) {
            // Parses the text through StoryDuration; text it cannot parse throws
            // IllegalArgumentException instead of producing an offer.
            return restock(StoryDuration.parse(duration).getOrThrow(IllegalArgumentException::new));
        }

        /** This offer's own stock model (see {@link Stock}). */
        public Offer stock(Stock stock) {
            return new Offer(cost, costB, result, maxUses, condition, minRelationship,
                    restock, Optional.of(stock));
        }

        /** The offer is hidden unless all these conditions pass. */
        public Offer when(LootItemCondition.Builder... more) {
            // Copies the existing list first so earlier when calls are kept: when(a).when(b)
            // requires both a and b. List.copyOf makes the stored list unmodifiable.
            List<LootItemCondition> all = new ArrayList<>(condition);
            for (var c : more) all.add(c.build());
            return new Offer(cost, costB, result, maxUses, List.copyOf(all),
                    minRelationship, restock, stock);
        }

        public Offer minRelationship(RelationshipStage stage) {
            // Replaces any earlier minimum, whether it was given as a stage or as a number.
            return new Offer(cost, costB, result, maxUses, condition,
                    Optional.of(RelationshipValue.of(stage)), restock, stock);
        }

        public Offer minRelationship(int relationship) {
            return new Offer(cost, costB, result, maxUses, condition,
                    Optional.of(RelationshipValue.of(relationship)), restock, stock);
        }

        public boolean limited() {
            // Zero means unlimited. The codec rejects negative values, so for decoded offers this
            // is false only at 0.
            return maxUses > 0;
        }

        /** The relationship a player needs for this offer; without a minimum
         * every relationship qualifies. */
        public int requiredRelationship() {
            // A stage minimum wins and yields that stage's lower bound; otherwise the plain number
            // is used. With no minimum, Integer.MIN_VALUE makes allowsRelationship true for every
            // int.
            return minRelationship
                    .map(m -> m.stage().map(RelationshipStage::min)
                            .orElseGet(() -> m.number().getAsInt()))
                    .orElse(Integer.MIN_VALUE);
        }

        public boolean allowsRelationship(int relationship) {
            return relationship >= requiredRelationship();
        }

        /** The offer's own stock model, defaulting to the table's. */
        public Stock stockIn(Stock table) {
            // An offer's own setting beats the table's; a WORLD offer in a PLAYER table is tracked
            // as WORLD.
            return stock.orElse(table);
        }

        /** What stock tracking starts from for this offer: "now" if it can
         * restock, the clock otherwise. */
        public long batchStart(long gameTime, long clock) {
            // Restocking offers measure elapsed ticks against gameTime in usesNow, while daily
            // offers compare day numbers of the clock. The start has to be taken on the same time
            // base that usesNow will read.
            return restock.isPresent() ? gameTime : clock;
        }

        /** The uses still counted for a bookkeeping entry started at
         * {@code since}; zero once it refilled, and always zero on unlimited
         * offers. See {@link TradeStock}. */
        public int usesNow(int uses, long since, long gameTime, long clock) {
            // Unlimited offers and empty entries report no uses, so they never hold a trade back.
            if (!limited() || uses <= 0) return 0;
            // With restock set, uses come back once the configured ticks have passed: restock 6000
            // with since 1000 refills at gameTime 7000. A restock of 0 fails the first check and
            // never refills. Without restock, a larger TradeStock.dayOf result for clock than for
            // since counts as a new day and refills.
            boolean back = restock.isPresent()
                    ? restock.get() > 0 && gameTime - since >= restock.get()
                    : TradeStock.dayOf(clock) > TradeStock.dayOf(since);
            // Stored uses above the current maxUses are capped: 7 stored against maxUses 4 yields
            // 4. This matters when max_uses changes after entries were stored.
            return back ? 0 : Math.min(uses, maxUses);
        }

        public MerchantOffer toMerchantOffer(int uses, int discount) {
            // Unlimited offers get Integer.MAX_VALUE as their cap and start at 0 uses, so in
            // practice they cannot run out.
            int max = limited() ? maxUses : Integer.MAX_VALUE;
            // Uses are clamped into 0..max, so a negative or oversized count from bookkeeping
            // still stays within the offer's range.
            MerchantOffer offer = new MerchantOffer(cost.toItemCost(), costB.map(Cost::toItemCost),
                    result.toStack(), limited() ? Math.max(0, Math.min(uses, max)) : 0, max, 0, 0);
            // A positive discount becomes a negative special price difference, which lowers the
            // first cost. Zero or negative discounts leave the price as it is.
            if (discount > 0) offer.setSpecialPriceDiff(-discount);
            return offer;
        }

        public MerchantOffer toMerchantOffer(int uses) {
            // No discount.
            return toMerchantOffer(uses, 0);
        }
    }

    public record Cost(Item item, int count, DataComponentExactPredicate components) {
        /**
         * Decodes from "id", an optional "count" in 1..99 that defaults to 1, and optional
         * "components". The empty predicate is used when components are left out.
         */
        public static final Codec<Cost> CODEC = RecordCodecBuilder.create(i -> i.group(
                        BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(Cost::item),
                        Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(Cost::count),
                        DataComponentExactPredicate.CODEC.optionalFieldOf("components",
                                        DataComponentExactPredicate.EMPTY)
                                .forGetter(Cost::components))
                .apply(i, Cost::new));

        public static Cost of(Item item, int count) {
            // No component requirement.
            return new Cost(item, count, DataComponentExactPredicate.EMPTY);
        }

        public static Cost of(Item item) {
            return of(item, 1);
        }

        public ItemCost toItemCost() {
            // Builds the vanilla cost from the item's built-in registry holder and keeps the count
            // and component predicate.
            return new ItemCost(item.builtInRegistryHolder(), count, components);
        }
    }

    public record Result(Item item, int count, DataComponentPatch components) {
        /**
         * Same shape as Cost, but components is a patch applied to the sold stack rather than a
         * predicate.
         */
        public static final Codec<Result> CODEC = RecordCodecBuilder.create(i -> i.group(
                        BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(Result::item),
                        Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(Result::count),
                        DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY)
                                .forGetter(Result::components))
                .apply(i, Result::new));

        public static Result of(Item item, int count) {
            return new Result(item, count, DataComponentPatch.EMPTY);
        }

        public static Result of(Item item) {
            return of(item, 1);
        }

        public ItemStack toStack() {
            // Each call creates a new ItemStack, so a caller can change the returned stack without
            // touching the record.
            return new ItemStack(item.builtInRegistryHolder(), count, components);
        }
    }

    /**
     * Chosen per table and optionally per offer, and resolved through stockIn.
     */
    public enum Stock {
        /** Trade uses counted per player. The default. */
        PLAYER,
        /** The villager's inventory. */
        WORLD;

        public static final Codec<Stock> CODEC = WoverCodecs.enumOf(Stock.class);
    }
}
