// Stand-in for Minecraft (not served from Maven Central): something a player trades with.
package net.minecraft.world.item.trading;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

public interface Merchant {
    void setTradingPlayer(Player player);

    Player getTradingPlayer();

    MerchantOffers getOffers();

    void overrideOffers(MerchantOffers offers);

    void notifyTrade(MerchantOffer offer);

    void notifyTradeUpdated(ItemStack stack);

    int getVillagerXp();

    void overrideXp(int xp);

    boolean showProgressBar();

    SoundEvent getNotifyTradeSound();

    default boolean canRestock() {
        return false;
    }

    boolean isClientSide();

    boolean stillValid(Player player);

    default void playTradeSound() {
    }

    /** Opens the trading menu for the player and sends it the offers, when there are any. */
    default void openTradingScreen(Player player, Component title, int level) {
        MerchantOffers offers = getOffers();
        if (offers.isEmpty()) return;
        MerchantMenu menu = new MerchantMenu(player.containerMenu.containerId + 1, player, this, title);
        player.containerMenu = menu;
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendMerchantOffers(menu.containerId, offers, level, getVillagerXp(), showProgressBar(), canRestock());
        }
    }
}
