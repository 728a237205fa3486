/*
 * Binds the shared registry-content provider to the trade table registry, with no validation hook
 * of its own.
 */
package de.seltavel.wover.datagen.api.provider;

import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wover.datagen.api.WoverRegistryContentProvider;
import de.seltavel.wover.story.api.TradeTable;
import de.seltavel.wover.story.api.TradeTableRegistry;

/** Registers all {@link TradeTable TradeTables} of a namespace. */
public abstract class WoverTradeTableProvider extends WoverRegistryContentProvider<TradeTable> {

    /**
     * Subclasses choose only the title, because the registry is fixed here.
     */
    public WoverTradeTableProvider(ModCore modCore, String title) {
        super(modCore, title, TradeTableRegistry.TRADE_TABLE_REGISTRY);
    }
}
