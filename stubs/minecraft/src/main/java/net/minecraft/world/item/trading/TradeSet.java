// Stand-in for Minecraft (not served from Maven Central): a set of trades a villager level draws from (a data-pack entry).
package net.minecraft.world.item.trading;

import java.util.List;

public record TradeSet(List<MerchantOffer> offers) {
}
