package de.seltavel.wover.block.api.classify;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * A block trait: hooks into the block's properties, its item properties,
 * data generation, and runtime and client setup. Every hook does nothing by
 * default.
 */
public abstract class BlockTrait {
    /**
     * Each trait names the type it belongs to.
     */
    public abstract TraitType<?> type();

    public void properties(PropertySink sink) {}

    public void item(Item.Properties properties) {}

    public void datagen(DatagenContext ctx) {}

    public void runtime(Block block) {}

    public void client(Block block) {}
}
