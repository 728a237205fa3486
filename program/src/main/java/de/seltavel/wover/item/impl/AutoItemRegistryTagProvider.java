package de.seltavel.wover.item.impl;

import de.seltavel.wover.datagen.api.WoverAutoProvider;
import de.seltavel.wover.datagen.api.WoverTagProvider;
import de.seltavel.wover.item.api.ItemRegistry;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.tag.api.TagManager;
import de.seltavel.wunderlib.tag.api.event.context.TagBootstrapContext;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Writes the item tags that the items of this mod were registered with in data generation; the tags of an item that
 * may not load are written as optional entries.
 */
public class AutoItemRegistryTagProvider extends WoverTagProvider<Item, TagBootstrapContext<Item>> implements WoverAutoProvider {
    public AutoItemRegistryTagProvider(ModCore modCore) {
        super(modCore, TagManager.ITEMS);
    }

    @Override
    public void prepareTags(TagBootstrapContext<Item> context) {
        ItemRegistry registry = ItemRegistry.forMod(modCore);
        registry.allEntries().forEach(entry -> {
            Item item = entry.getValue();
            for (TagKey<Item> tag : registry.tags(item)) {
                if (registry.hasOptionalTags(item)) context.addOptional(item, tag);
                else context.add(item, tag);
            }
        });
    }
}
