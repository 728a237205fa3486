package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.resources.ResourceKey;

/**
 * Offers that an add-on contributes to a {@link TradeTable}.
 * <p>
 * Several definitions can target one table; {@link #order} places them (negative before the
 * table's own offers, otherwise after).
 */
public record TradeOfferDefinition(
        ResourceKey<TradeTable> table,
        int order,
        List<TradeTable.Offer> offers
) {
    public static final Codec<TradeOfferDefinition> CODEC = RecordCodecBuilder.create(i -> i.group(
            TradeTableRegistry.KEY_CODEC.fieldOf("table").forGetter(TradeOfferDefinition::table),
            Codec.INT.optionalFieldOf("order", 0).forGetter(TradeOfferDefinition::order),
            TradeTable.Offer.CODEC.listOf().fieldOf("offers").forGetter(TradeOfferDefinition::offers)
    ).apply(i, TradeOfferDefinition::new));
}
