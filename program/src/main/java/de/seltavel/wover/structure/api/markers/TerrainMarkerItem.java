/*
 * Item for the terrain marker block that reads its kind from the stack's BLOCK_STATE component and
 * picks a translated name from it. It extends the game-master block item type, and the
 * package-private constructor limits creation to TerrainMarkerBlock.registerItem.
 */
package de.seltavel.wover.structure.api.markers;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.GameMasterBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;

/**
 * Carries the marker kind in the stack's block state component; the name is chosen per kind.
 */
public class TerrainMarkerItem extends GameMasterBlockItem {
    TerrainMarkerItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    public static TerrainMarkerBlock.Kind kindOf(ItemStack stack) {
        BlockItemStateProperties props = stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
        TerrainMarkerBlock.Kind kind = props.get(TerrainMarkerBlock.KIND);
        // A stack without the component or the property counts as PLATFORM, matching the block's
        // default state.
        return kind == null ? TerrainMarkerBlock.Kind.PLATFORM : kind;
    }

    @Override
    public @NotNull Component getName(@NotNull ItemStack itemStack) {
        // Appends the kind to the block-derived description id, so an EDGE stack uses the key
        // ending in ".edge".
        return Component.translatable(getDescriptionId() + "." + kindOf(itemStack).getSerializedName());
    }
}
