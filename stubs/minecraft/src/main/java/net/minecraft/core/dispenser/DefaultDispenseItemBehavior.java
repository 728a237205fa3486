// Stand-in for Minecraft (not served from Maven Central): dispensing that throws one item out of the dispenser's front.
package net.minecraft.core.dispenser;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DispenserBlock;

public class DefaultDispenseItemBehavior implements DispenseItemBehavior {
    @Override
    public final ItemStack dispense(BlockSource source, ItemStack stack) {
        return execute(source, stack);
    }

    protected ItemStack execute(BlockSource source, ItemStack stack) {
        Direction facing = source.state().getValue(DispenserBlock.FACING);
        spawnItem(source.level(), stack.split(1), facing, DispenserBlock.getDispensePosition(source));
        return stack;
    }

    public static void spawnItem(Level level, ItemStack stack, Direction facing, Position at) {
        // The item is centred on the point (it stands a quarter block high) and thrown out along the facing.
        ItemEntity item = new ItemEntity(level, at.x(), at.y() - 0.125, at.z(), stack);
        item.setDeltaMovement(facing.getStepX() * 0.3, facing.getStepY() * 0.3, facing.getStepZ() * 0.3);
        level.addFreshEntity(item);
    }

    /** Uses up one of the stack; the remainder replaces an emptied stack, else it is thrown out. */
    protected ItemStack consumeWithRemainder(BlockSource source, ItemStack stack, ItemStack remainder) {
        stack.shrink(1);
        if (stack.isEmpty()) return remainder;
        Direction facing = source.state().getValue(DispenserBlock.FACING);
        spawnItem(source.level(), remainder, facing, DispenserBlock.getDispensePosition(source));
        return stack;
    }
}
