package de.seltavel.wover.portal.impl.ignition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.portal.api.ignition.PortalIgnition;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.world.item.Item;

/**
 * Ignition by using one of the given items. {@code consume} defaults to true.
 */
public record UseItemIgnition(HolderSet<Item> item, boolean consume) implements PortalIgnition {
	/**
	 * "item" is a required item holder set. "consume" is optional, and when it is absent it
	 * decodes as true.
	 */
	public static final MapCodec<UseItemIgnition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			RegistryCodecs.<Item>holderSet(Registries.ITEM).fieldOf("item").forGetter(UseItemIgnition::item),
			Codec.BOOL.optionalFieldOf("consume", true).forGetter(UseItemIgnition::consume)
	).apply(i, UseItemIgnition::new));

	@Override
	public MapCodec<? extends PortalIgnition> codec() {
		return CODEC;
	}
}
