// Stand-in for Minecraft (not served from Maven Central): how long an item burns as fuel and how fast it cooks, by the keys of the context providers.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.providers.number.floats.ContextFloatProvider;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider;

public record CookingFuel(ResourceKey<ContextIntProvider> burnTime, ResourceKey<ContextFloatProvider> speedMultiplier) {
    public static final Codec<CookingFuel> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceKey.codec(Registries.CONTEXT_INT_PROVIDER).fieldOf("burn_time").forGetter(CookingFuel::burnTime),
            ResourceKey.codec(Registries.CONTEXT_FLOAT_PROVIDER).fieldOf("speed_multiplier").forGetter(CookingFuel::speedMultiplier)
    ).apply(i, CookingFuel::new));
}
