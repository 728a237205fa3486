package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A handle to a registered {@link TradeOfferDefinition}: offers that an add-on pack appends to a
 * {@link TradeTable}.
 */
public interface TradeOfferKey {
    ResourceKey<TradeOfferDefinition> key();

    Holder<TradeOfferDefinition> getHolder(BootstrapContext<?> ctx);

    Holder<TradeOfferDefinition> getHolder(RegistryAccess registryAccess);

    Optional<TradeOfferDefinition> get(Level level);

    TradeOfferBuilder bootstrap(BootstrapContext<TradeOfferDefinition> ctx);
}
