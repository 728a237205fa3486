package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryPlayerData;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.TradeStock;
import de.seltavel.wover.story.api.TradeTable;
import de.seltavel.wover.story.api.TradeTableRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.jetbrains.annotations.ApiStatus;

/**
 * Decides which trade rules apply to whom, keeps the use counters of
 * limited offers and opens a trader's window.
 */
@ApiStatus.Internal
public final class Trading {
    /**
     * Translation key spoken by noTrades when the trader's script stays quiet about having nothing
     * to offer.
     */
    public static final String NO_TRADES_KEY = "wover.story.trades.none";

    /**
     * Translation key of the overlay message sent when the shopper is out of range; its argument
     * is the trader's display name.
     */
    public static final String TOO_FAR_KEY = "wover.story.trades.too_far";

    /** Prefix of the world memory keys that hold shared trade counters. */
    public static final String MEMORY_PREFIX = "trade.";

    /** Result of trying to open a trader's window. */
    public enum Result {
        OPENED,
        /** Nothing is on offer for this shopper right now. */
        NO_TRADES,
        /** The body is gone, the shopper is spectating, or someone else is talking to them. */
        UNAVAILABLE,
        /** The shopper is too far away. */
        TOO_FAR,
    }

    private Trading() {
    }

    /**
     * The first rule whose conditions the shopper meets, if any.
     */
    public static Optional<NpcDefinition.TradeRule> select(
            List<NpcDefinition.TradeRule> rules, Predicate<List<LootItemCondition>> holds
    ) {
        // The first match wins, so the order of the rules sets their priority. An empty rule list
        // gives an empty result.
        for (NpcDefinition.TradeRule r : rules) {
            if (holds.test(r.when())) return Optional.of(r);
        }
        return Optional.empty();
    }

    /** Offers whose conditions hold, ignoring relationship gates. */
    public static List<Integer> visible(TradeTable table, Predicate<List<LootItemCondition>> holds) {
        // The highest possible relationship is passed so that the relationship gate is not what
        // filters the offers here.
        return visible(table.offers(), holds, Integer.MAX_VALUE);
    }

    /**
     * Offers whose conditions hold and whose relationship gate the shopper has reached.
     */
    public static List<Integer> visible(
            List<TradeTable.Offer> offers, Predicate<List<LootItemCondition>> holds, int relationship
    ) {
        List<Integer> result = new ArrayList<>();
        // The result holds positions in the full offer list, not in the filtered one. The merchant
        // window's index map depends on this.
        for (int i = 0; i < offers.size(); i++) {
            if (offers.get(i).allowsRelationship(relationship) && holds.test(offers.get(i).condition())) {
                result.add(i);
            }
        }
        return result;
    }

    /** Build the merchant window offers from the visible table entries. */
    public static MerchantOffers offers(
            TradeTable table, List<Integer> visible, TradeStock stock, ResourceKey<TradeTable> id
    ) {
        MerchantOffers out = new MerchantOffers();
        for (int index : visible) {
            out.add(table.offers().get(index).toMerchantOffer(stock.uses(id, index)));
        }
        return out;
    }

    /**
     * The table key of an inline trade rule, unique within its trader.
     */
    public static ResourceKey<TradeTable> inlineKey(ResourceKey<NpcDefinition> npc, int rule) {
        // Example: trader "ns:smith" and rule 2 give "ns:inline/smith/2". The number is the rule's
        // position in the trades list, so reordering the rules moves their counters to other keys.
        return ResourceKey.create(
                TradeTableRegistry.TRADE_TABLE_REGISTRY,
                Identifier.fromNamespaceAndPath(
                        npc.identifier().getNamespace(),
                        "inline/" + npc.identifier().getPath() + "/" + rule
                )
        );
    }

    /** The memory key for one offer's use count. */
    public static String usesKey(ResourceKey<TradeTable> table, int index) {
        // Example: table "ns:inline/smith/2" and offer 3 give "trade.ns:inline/smith/2.3.uses".
        // The prefix is what restockWorld matches on.
        return MEMORY_PREFIX + table.identifier() + "." + index + ".uses";
    }

    /** The memory key for when one offer's current batch began. */
    public static String sinceKey(ResourceKey<TradeTable> table, int index) {
        return MEMORY_PREFIX + table.identifier() + "." + index + ".since";
    }

    private static int intOf(NpcState state, String key) {
        java.util.Optional<MemoryValue> v = state.memory(MemoryScope.WORLD, null, key);
        // A missing value, a value that is not an Int, and a negative value all read as 0.
        return v.isPresent() && v.get() instanceof MemoryValue.Int i ? Math.max(0, i.value()) : 0;
    }

    /**
     * The current use count of one offer, after any restock. Offers
     * stocked with the world count in the trader's world memory, the
     * others per player.
     */
    public static int uses(
            MinecraftServer server, ResourceKey<NpcDefinition> npc, ResourceKey<TradeTable> table,
            TradeTable.Stock stockMode, int index, TradeTable.Offer offer, UUID playerId
    ) {
        // Unlimited offers always report zero uses and store no counter.
        if (!offer.limited()) return 0;
        long now = server.overworld().getGameTime();
        long clock = server.overworld().getOverworldClockTime();
        if (offer.stockIn(stockMode) == TradeTable.Stock.WORLD) {
            NpcState state = StoryState.get(server).npc(npc);
            return offer.usesNow(intOf(state, usesKey(table, index)),
                    intOf(state, sinceKey(table, index)), now, clock);
        }
        TradeStock data = StoryState.get(server).player(playerId).tradeStock(npc.identifier())
                .orElse(TradeStock.EMPTY);
        // Without a stored batch start, an offer with a restock rule counts from 0. Any other
        // offer counts from this player's last use at the trader.
        long since = data.since(table, index).orElse(offer.restock().isPresent() ? 0L : data.lastUse());
        return offer.usesNow(data.uses(table, index), since, now, clock);
    }

    /**
     * Records one use and returns the new count. A batch starts when a
     * count rises off zero.
     */
    public static int use(
            MinecraftServer server, ResourceKey<NpcDefinition> npc, ResourceKey<TradeTable> table,
            TradeTable.Stock stockMode, List<TradeTable.Offer> offers, int index, UUID playerId
    ) {
        TradeTable.Offer offer = offers.get(index);
        if (!offer.limited()) return 0;
        long now = server.overworld().getGameTime();
        long clock = server.overworld().getOverworldClockTime();
        // This is the count after any restock, so an offer that has just refilled reads 0 and
        // starts a new batch below.
        int before = uses(server, npc, table, stockMode, index, offer, playerId);
        // The count is capped at maxUses, so using an offer that is already at its cap stores the
        // same value again.
        int next = Math.min(offer.maxUses(), before + 1);
        long since = offer.batchStart(now, clock);
        if (offer.stockIn(stockMode) == TradeTable.Stock.WORLD) {
            NpcState state = StoryState.get(server).npc(npc);
            // Only the first use of a batch writes the start. Later uses in the same batch keep
            // the original start.
            if (before == 0) {
                // A fresh batch stamps when it began.
                state.remember(MemoryScope.WORLD, null, sinceKey(table, index), MemoryValue.of(Gifts.stamp(since)));
            }
            state.remember(MemoryScope.WORLD, null, usesKey(table, index), MemoryValue.of(next));
            return next;
        }
        StoryPlayerData data = StoryState.get(server).player(playerId);
        TradeStock stock = data.tradeStock(npc.identifier()).orElse(TradeStock.EMPTY);
        // Other used offers without a batch start and without a restock
        // rule get the last use as their start before it moves on.
        for (int i = 0; i < offers.size(); i++) {
            if (i == index) continue;
            if (stock.uses(table, i) > 0 && stock.since(table, i).isEmpty() && !offers.get(i).restock().isPresent()) {
                stock = stock.withSince(table, i, stock.lastUse());
            }
        }
        // This call must stay after the loop above, because the loop reads lastUse before this use
        // moves it on.
        stock = stock.withUses(table, index, next, clock);
        // The batch start is written after withUses, so a fresh batch keeps the start computed
        // from now rather than the last-use fallback.
        if (before == 0) stock = stock.withSince(table, index, since);
        data.setTradeStock(npc.identifier(), stock);
        return next;
    }

    /**
     * Refill the market for everyone at once by forgetting the shared
     * counters.
     *
     * @return the number of counters cleared
     */
    public static int restockWorld(NpcState state) {
        int count = 0;
        // Only keys with the trade prefix are forgotten; other world memory stays. The loop walks
        // a copy of the keys because it forgets entries while iterating. A key counts only when
        // forget reports that something was removed.
        for (String key : new java.util.ArrayList<>(state.worldMemory().keySet())) {
            if (key.startsWith(MEMORY_PREFIX) && state.forget(MemoryScope.WORLD, null, key)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Refill a trader's entire market, shared and personal, by forgetting
     * every counter they hold. Returns the number of counters cleared.
     */
    public static int restockAll(MinecraftServer server, ResourceKey<NpcDefinition> npc) {
        int count = restockWorld(StoryState.get(server).npc(npc));
        // Each player who had any stock at this trader counts as one cleared counter, however many
        // offers that stock held.
        for (UUID id : new java.util.ArrayList<>(StoryState.get(server).playerIds())) {
            StoryPlayerData data = StoryState.get(server).player(id);
            if (data.tradeStock(npc.identifier()).isPresent()) {
                data.setTradeStock(npc.identifier(), TradeStock.EMPTY);
                count++;
            }
        }
        return count;
    }

    /**
     * Open the trader's window for the player, if the trader's body is
     * loaded.
     */
    public static Result open(ServerPlayer player, ResourceKey<NpcDefinition> npc) {
        // A trader whose body is not loaded reports UNAVAILABLE. This path always announces an
        // empty market.
        Optional<StoryNpc> npcEntity = new NpcKeyImpl(npc).entity(player.level().getServer());
        return npcEntity.map(soul -> open(player, soul, true)).orElse(Result.UNAVAILABLE);
    }

    /**
     * Open the trader's window for the player.
     *
     * @param announceEmpty whether to speak when there is nothing to trade
     */
    public static Result open(ServerPlayer player, StoryNpc soul, boolean announceEmpty) {
        if (!(soul.level() instanceof ServerLevel level)) return Result.UNAVAILABLE;
        if (soul.isRemoved() || !soul.isAlive() || soul.isSleeping()) return Result.UNAVAILABLE;
        MinecraftServer server = level.getServer();
        if (!soul.isBound(server)) return Result.UNAVAILABLE;
        if (player.isSpectator() || !player.isAlive()) return Result.UNAVAILABLE;
        Optional<NpcKey> found = soul.character();
        Optional<NpcDefinition> def = found.flatMap(k -> k.get(level));
        if (found.isEmpty() || def.isEmpty()) return Result.UNAVAILABLE;
        ResourceKey<NpcDefinition> npc = found.get().key();
        // A conversation with another player blocks trading. The partner in that conversation may
        // still trade.
        if (Conversations.partner(npc.identifier())
                .filter(id -> !id.equals(player.getUUID())).isPresent()) {
            return Result.UNAVAILABLE;
        }
        // 64 is a squared distance, so the range is 8 blocks. A trader in another level always
        // counts as too far.
        if (soul.level() != player.level() || soul.distanceToSqr(player) > 64.0) {
            player.sendOverlayMessage(Component.translatable(TOO_FAR_KEY, soul.getDisplayName()));
            return Result.TOO_FAR;
        }
        Optional<NpcDefinition.TradeRule> rule = select(
                def.get().trades(), conditions -> StoryDialogs.holds(conditions, player)
        );
        List<TradeTable.Offer> tradeOffers;
        ResourceKey<TradeTable> key;
        // Only a registry table can change the stock mode. Inline rules always count per player.
        TradeTable.Stock stock = TradeTable.Stock.PLAYER;
        if (rule.isPresent() && rule.get().inline()) {
            tradeOffers = rule.get().offers();
            // The key comes from the rule's position in the definition's trades list.
            key = inlineKey(npc, def.get().trades().indexOf(rule.get()));
        } else if (rule.isPresent()) {
            Optional<TradeTable> table = Optional.ofNullable(
                    ExtensionViews.of(level.registryAccess()).tables().get(rule.get().table()));
            if (table.isEmpty()) {
                tradeOffers = List.of();
                // A rule naming a table missing from the registry leaves key null. That gives no
                // visible offers and so NO_TRADES.
                key = null;
            } else {
                tradeOffers = table.get().offers();
                stock = table.get().stock();
                key = rule.get().table();
            }
        } else {
            tradeOffers = List.of();
            key = null;
        }
        // A shopper with no recorded relationship counts as 0. The same value gates the offers and
        // sets the discount.
        int regard = found.get().state(server).relationship(player.getUUID()).orElse(0);
        List<Integer> visible = key == null
                ? List.of()
                : visible(tradeOffers, conditions -> StoryDialogs.holds(conditions, player), regard);
        if (visible.isEmpty()) {
            if (announceEmpty) noTrades(soul, player);
            return Result.NO_TRADES;
        }

        // The relationship decides the price adjustment.
        NpcDefinition.TradeOptions options = def.get().tradeOptions();
        int adjustment = options.discountAt(regard);
        MerchantOffers offers = new MerchantOffers();
        for (int index : visible) {
            offers.add(tradeOffers.get(index).toMerchantOffer(
                    uses(server, npc, key, stock, index, tradeOffers.get(index), player.getUUID()),
                    adjustment
            ));
        }
        // Maps each window slot to the offer's position in tradeOffers. For example, visible [0,
        // 3] makes slot 1 refer to offer 3.
        int[] indexMap = visible.stream().mapToInt(Integer::intValue).toArray();
        Component title = options.title().orElseGet(() -> found.get().name());
        NpcMerchant merchant = new NpcMerchant(player, soul, npc, key, offers, indexMap, tradeOffers, stock);
        // If the window fails to open, there is no trade_open reaction.
        if (!merchant.open(title)) return Result.UNAVAILABLE;
        StorySpeech.react(soul, "trade_open", player);
        return Result.OPENED;
    }

    /**
     * One line for a trader with nothing to trade. The script's
     * reaction when it answers, a translated default when it stays
     * quiet. Never both.
     */
    static void noTrades(StoryNpc soul, ServerPlayer player) {
        // react returns true when the script answered, and then the default line is skipped.
        if (StorySpeech.react(soul, "no_trades", player)) return;
        StorySpeech.say(soul, Component.translatable(NO_TRADES_KEY), Optional.empty());
    }
}
