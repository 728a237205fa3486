package de.seltavel.wover.tabs.api.interfaces;

import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import net.minecraft.world.item.Item;

/**
 * State after a tab has been created in {@link CreativeTabsBuilder#create}.
 */
public interface CreativeTabsBuilderWithTab extends CreativeTabsBuilder {
    /**
     * Process all registries, to add all Items to the tabs that they were
     * configured to belong to.
     *
     * @return the next step
     */
    CreativeTabsBuilderWithItems processRegistries();

    /**
     * Process selection of registries, to add Items to the tabs that they were
     * configured to belong to.
     * Make sure to add your registry before you attempt to add items to the tab.
     *
     * @param registrySelector a callback to filter registries, this is using standard streams.
     * @return the next step
     */
    CreativeTabsBuilderWithItems processRegistries(UnaryOperator<Stream<Item>> registrySelector);

    /**
     * Process given items, to add them to their tabs that they were configured to belong to.
     *
     * @param items The items to process
     * @return the next step
     */
    CreativeTabsBuilderWithItems process(Stream<Item> items);
}
