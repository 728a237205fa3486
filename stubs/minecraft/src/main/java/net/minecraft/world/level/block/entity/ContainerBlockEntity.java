// Stand-in for Minecraft (not served from Maven Central): a block entity holding a fixed number of item stacks (chest, barrel, shelf).
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ContainerBlockEntity extends BlockEntity implements net.minecraft.world.RandomizableContainer {
    private final List<ItemStack> items;

    public ContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    static BlockEntityType.BlockEntitySupplier<ContainerBlockEntity> factory(Supplier<BlockEntityType<ContainerBlockEntity>> type, int size) {
        return (pos, state) -> new ContainerBlockEntity(type.get(), pos, state, size);
    }

    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> lootTable;
    private long lootTableSeed;

    @Override
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable() {
        return lootTable;
    }

    @Override
    public void setLootTable(net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        // Writes every slot as one list, empties included, and no loot table; Minecraft writes
        // slot-indexed non-empty stacks plus any loot table and seed.
        output.store("Items", ItemStack.OPTIONAL_CODEC.listOf(), items);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        input.read("Items", ItemStack.OPTIONAL_CODEC.listOf()).ifPresent(list -> {
            // Slots past the stored list keep their stacks; Minecraft clears them first.
            for (int i = 0; i < Math.min(list.size(), items.size()); i++) items.set(i, list.get(i));
        });
    }
}
