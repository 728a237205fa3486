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
 * Carries the marker kind in the stack's block state component; the name is chosen per kind, as
 * {@link TerrainMarkerItem} does for the terrain markers.
 */
public class SpaceMarkerItem extends GameMasterBlockItem {
    SpaceMarkerItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    public static SpaceMarkerBlock.Kind kindOf(ItemStack stack) {
        BlockItemStateProperties props = stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
        SpaceMarkerBlock.Kind kind = props.get(SpaceMarkerBlock.KIND);
        // Stacks with no kind count as WALKABLE, like the block's default state.
        return kind == null ? SpaceMarkerBlock.Kind.WALKABLE : kind;
    }

    @Override
    public @NotNull Component getName(@NotNull ItemStack itemStack) {
        return Component.translatable(getDescriptionId() + "." + kindOf(itemStack).getSerializedName());
    }
}
