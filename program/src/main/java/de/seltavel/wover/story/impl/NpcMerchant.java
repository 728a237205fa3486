package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.StoryCriteria;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.TradeTable;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/// The server-side [Merchant] a player trades with in an NPC's shop screen.
///
/// It uses the vanilla merchant UI. The merchant is the NPC's body
/// ([StoryNpc]).
///
/// Opening the screen calls [Conversations#beginShop]; closing it calls
/// [Conversations#endShop].
@ApiStatus.Internal
public final class NpcMerchant implements Merchant {
    /// Maximum distance between player and NPC while trading.
    public static final double MAX_DISTANCE = 8;

    private final ServerPlayer player;
    private final StoryNpc body;
    private final ResourceKey<NpcDefinition> npc;
    private final ResourceKey<TradeTable> table;
    private final MerchantOffers offers = new MerchantOffers();
    private final int[] indices;

    // The table offers the shown offers were built from.
    private final List<TradeTable.Offer> source;

    // Needed to evaluate the table's shared stock.
    private final TradeTable.Stock tableStock;

    @Nullable
    private Player trading;

    public NpcMerchant(
            ServerPlayer player,
            StoryNpc body,
            ResourceKey<NpcDefinition> npc,
            ResourceKey<TradeTable> table,
            MerchantOffers offers,
            int[] indices,
            List<TradeTable.Offer> source,
            TradeTable.Stock tableStock
    ) {
        // indices[i] is the index into `source` of offers[i]; both must line up one to one.
        if (offers.size() != indices.length) {
            throw new IllegalArgumentException("one index per offer");
        }
        this.player = player;
        this.body = body;
        this.npc = npc;
        this.table = table;
        this.offers.addAll(offers);
        this.indices = indices;
        this.source = source;
        this.tableStock = tableStock;
    }

    /// The table index behind a [MerchantOffer] of [#getOffers], or -1 if
    /// the offer is not one of ours.
    public int indexOf(MerchantOffer offer) {
        for (int i = 0; i < offers.size(); i++) {
            // Compared by identity: an equal-looking offer from another list yields -1.
            if (offers.get(i) == offer) return indices[i];
        }
        return -1;
    }

    public ResourceKey<TradeTable> table() {
        return table;
    }

    public void open() {
        open(
                body.character()
                        .map(k -> k.name())
                        .orElse(Component.empty())
        );
    }

    public boolean open(Component title) {
        setTradingPlayer(player);
        openTradingScreen(player, title, 0);
        // only count it as opened if the open menu shows our offer list
        if (player.containerMenu instanceof MerchantMenu m && m.getOffers() == offers) {
            Conversations.beginShop(player.level().getServer(), player, npc.identifier());
            return true;
        }
        // Reset directly rather than through setTradingPlayer, so no endShop is sent for a shop
        // that never began.
        trading = null;
        return false;
    }

    /// Brings the use counts of the limited offers in line with the
    /// recorded trades.
    private void sync() {
        // With no one trading, counters are left as they are.
        if (trading == null) return; // nobody is trading
        var server = player.level().getServer();
        for (int i = 0; i < offers.size(); i++) {
            var offer = source.get(indices[i]);
            // Unlimited offers keep the vanilla use counter.
            if (!offer.limited()) {
                continue;
            }
            // Uses are computed from the recorded trades for this player, table and stock.
            int target = Trading.uses(server, npc, table, tableStock, indices[i], offer, player.getUUID());
            var shown = offers.get(i);
            // To go down, the counter is reset and then counted up. For example, 5 shown with a
            // target of 2 becomes 0, then 2.
            if (shown.getUses() > target) shown.resetUses();
            while (shown.getUses() < target) shown.increaseUses();
        }
    }

    @Override
    public void setTradingPlayer(@Nullable Player player) {
        var was = trading;
        trading = player;
        // closing the screen ends the shop conversation
        if (player == null && was != null) {
            // Fires only on a change from a player to null; null to null does nothing.
            Conversations.endShop(was.getUUID(), npc.identifier());
        }
    }

    @Override
    @Nullable
    public Player getTradingPlayer() {
        return trading;
    }

    @Override
    public MerchantOffers getOffers() {
        // Every read re-syncs, so the screen reflects trades booked elsewhere.
        sync();
        return offers;
    }

    // The offers are fixed; overrides are ignored.
    @Override
    public void overrideOffers(MerchantOffers offers) {
    }

    @Override
    public void notifyTrade(MerchantOffer offer) {
        int index = indexOf(offer);
        // A foreign offer is ignored entirely: no booking, criterion or speech.
        if (index < 0) return; // not from our list, not ours to book
        var server = player.level().getServer();
        Trading.use(server, npc, table, tableStock, source, index, player.getUUID());
        // Sync after booking, so a sold-out offer shows as such before the check below.
        sync();
        StoryCriteria.NPC_TRADED.trigger(player, npc, table);
        // resend the offers when one sold out, but only if our menu is open
        if (offer.isOutOfStock() && player.containerMenu instanceof MerchantMenu m && m.getOffers() == offers) {
            // Level 0, xp 0, no progress bar, no restock, matching getVillagerXp, showProgressBar
            // and canRestock.
            player.sendMerchantOffers(m.containerId, offers, 0, 0, false, false);
        }
        StorySpeech.react(body, "trade", player);
    }

    @Override
    public void notifyTradeUpdated(ItemStack stack) {
    }

    @Override
    public int getVillagerXp() {
        return 0;
    }

    @Override
    public void overrideXp(int xp) {
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    @Override
    public boolean canRestock() {
        return false;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.VILLAGER_YES;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        // The distance is compared squared: at most 64, i.e. 8 blocks.
        return trading == player
                && player == this.player
                && !body.isRemoved()
                && body.isAlive()
                && body.level() == player.level()
                && body.distanceToSqr(player) <= MAX_DISTANCE * MAX_DISTANCE;
    }

    @Override
    public void playTradeSound() {
        // A null player means everyone nearby hears it, the trader included.
        body.level().playSound(
                null,
                body.getX(), body.getY(), body.getZ(),
                getNotifyTradeSound(),
                SoundSource.NEUTRAL,
                1, 1
        );
    }
}
