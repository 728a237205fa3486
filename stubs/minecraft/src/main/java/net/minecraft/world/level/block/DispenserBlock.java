// Stand-in for Minecraft (not served from Maven Central): a dispenser, with the table of item behaviours.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only the facing and triggered properties, the item behaviour table and the dispense point;
 * unlike Minecraft, this stub has no block entity, never reacts to redstone and never looks up
 * registered behaviours.
 */
public class DispenserBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty TRIGGERED = BooleanProperty.create("triggered");
    public static final Map<Item, DispenseItemBehavior> DISPENSER_REGISTRY = new IdentityHashMap<>();

    public DispenserBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TRIGGERED);
    }

    public static void registerBehavior(ItemLike item, DispenseItemBehavior behavior) {
        DISPENSER_REGISTRY.put(item.asItem(), behavior);
    }

    /** The point 0.7 blocks out of the dispenser's centre, towards its front. */
    public static Position getDispensePosition(BlockSource source) {
        Direction facing = source.state().getValue(FACING);
        Vec3 c = source.center();
        return new Vec3(c.x + 0.7 * facing.getStepX(), c.y + 0.7 * facing.getStepY(), c.z + 0.7 * facing.getStepZ());
    }
}
