package de.seltavel.wover.story.api;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A handle to a registered {@link TradeTable}. See {@link TradeTableRegistry} for the intended use.
 */
public interface TradeTableKey {
    /**
     * Identifies the table's entry in TradeTableRegistry.TRADE_TABLE_REGISTRY.
     */
    ResourceKey<TradeTable> key();

    /**
     * Two lookups: one during datapack bootstrap, one against loaded registries.
     */
    Holder<TradeTable> getHolder(BootstrapContext<?> ctx);

    Holder<TradeTable> getHolder(RegistryAccess registryAccess);

    Optional<TradeTable> get(Level level);

    /**
     * Starts a builder bound to this key and context.
     */
    TradeTableBuilder bootstrap(BootstrapContext<TradeTable> ctx);
}
