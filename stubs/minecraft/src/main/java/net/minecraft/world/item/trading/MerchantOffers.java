// Stand-in for Minecraft (not served from Maven Central): the list of trades a merchant shows.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<MerchantOffer> {
}
