package de.seltavel.wover.datagen.api.provider;

import de.seltavel.wover.block.api.BlockRegistry;
import de.seltavel.wover.datagen.api.WoverAutoProvider;
import de.seltavel.wover.datagen.api.WoverTagProvider;
import de.seltavel.wunderlib.core.api.ModCore;
import de.seltavel.wunderlib.tag.api.event.context.TagBootstrapContext;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/**
 * Writes the block tags that the blocks of this mod were registered with in data generation; the tags of a block
 * that may not load are written as optional entries.
 */
public class AutoBlockRegistryTagProvider extends WoverTagProvider.ForBlocks implements WoverAutoProvider {
    public AutoBlockRegistryTagProvider(ModCore modCore) {
        super(modCore);
    }

    @Override
    public void prepareTags(TagBootstrapContext<Block> context) {
        BlockRegistry registry = BlockRegistry.forMod(modCore);
        registry.allEntries().forEach(entry -> {
            Block block = entry.getValue();
            for (TagKey<Block> tag : registry.tags(block)) {
                if (registry.hasOptionalTags(block)) context.addOptional(block, tag);
                else context.add(block, tag);
            }
        });
    }
}
