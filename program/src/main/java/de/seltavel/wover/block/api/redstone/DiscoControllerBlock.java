package de.seltavel.wover.block.api.redstone;

import com.mojang.serialization.Codec;

import de.seltavel.wover.block.impl.redstone.DiscoBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link DiscoLampBlock} that drives the disco lamps around it.
 *
 * <p>Its block entity searches breadth-first outwards for connected disco lamps up to
 * {@link Controls#reach} blocks away, {@linkplain DiscoNetworks#claim claiming} them, and while powered
 * plays its frames across them as a wave. While unpowered, the controller and its lamps show frame 0.
 * Other controllers are never claimed.
 */
public class DiscoControllerBlock extends DiscoLampBlock {
    private final Controls controls;

    public static DiscoControllerBlock create(BlockBehaviour.Properties properties, Settings settings, Controls controls) {
        return withColours(settings.colours(), () -> new DiscoControllerBlock(properties, settings, controls));
    }

    protected DiscoControllerBlock(BlockBehaviour.Properties properties, Settings settings, Controls controls) {
        super(properties, settings);
        this.controls = controls;
        // Every construction adds the block to DiscoBlocks.CONTROLLERS, so each controller
        // instance should be built once.
        DiscoBlocks.CONTROLLERS.add(this);
    }

    public Controls controls() {
        return controls;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DiscoControllerBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks. Clients see the lighting through the block state updates sent by
        // the block entity. The isClientSide check is what makes the ServerLevel cast hold.
        if (!level.isClientSide() && type == DiscoBlocks.CONTROLLER_ENTITY) {
            return (l, pos, s, entity) -> ((DiscoControllerBlockEntity) entity).serverTick((ServerLevel) l);
        }
        return null;
    }

    /**
     * The context is ignored, so every controller starts in its default state.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Always placed in its default state.
        return defaultBlockState();
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Nothing to do on placement.
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // The networks learn of the removal before the inherited neighbour updates run.
        DiscoNetworks.controllerRemoved(level, pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, @Nullable Orientation orientation, boolean movedByPiston) {
        // The search rides the ticks itself – see DiscoControllerBlockEntity.
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Nothing to catch up: the lighting is driven by the block entity.
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Nothing to do when placed.
    }

    /**
     * The controller's settings, clamped to their allowed ranges.
     *
     * @param fps      beats per second the grid plays at with full redstone power behind it
     * @param reach    how many blocks out the controller looks for disco lamps
     * @param maxLamps how many lamps one controller may claim
     * @param chase    how many frames a lamp lags behind, per step along the chosen
     *                 {@link Controls#wave}; 0 keeps every lamp on the same beat
     * @param wave     the shape of the chase
     */
    public record Controls(float fps, int reach, int maxLamps, int chase, Wave wave) {
        /**
         * Out-of-range values are clamped, not rejected. For example, fps 30 becomes 20 and reach
         * 0 becomes 1. Chase stays within 0 to 63. At 20 fps and full power the playhead moves one
         * beat per tick.
         */
        public Controls {
            fps = Mth.clamp(fps, 0f, 20f);
            reach = Mth.clamp(reach, 1, 64);
            maxLamps = Mth.clamp(maxLamps, 1, 4096);
            chase = Mth.clamp(chase, 0, DiscoFramesBlockEntity.MAX_FRAMES - 1);
        }
    }

    /**
     * The shape of a wave: how many <em>steps</em> a lamp counts behind the controller. See {@link #steps}.
     */
    public enum Wave implements StringRepresentable {
        /** Rounded true distance: a spherical wave. */
        ROUND("round"),
        /** A plane rolling away along the x axis. */
        X("x"),
        /** A plane rolling away along the z axis. */
        Z("z"),
        /** Manhattan distance: a diamond-shaped wave. */
        DIAMOND("diamond"),
        /** Chebyshev distance: a cube-shaped wave. */
        SQUARE("square");

        /**
         * Waves are encoded by their lowercase serialized names.
         */
        public static final Codec<Wave> CODEC = StringRepresentable.fromEnum(Wave::values);

        private final String name;

        Wave(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        /**
         * How many steps an offset (dx, dy, dz) from the controller counts <em>behind</em> it – a lamp's
         * frame lags by this times {@link Controls#chase}.
         *
         * <p>The round wave measures rounded true distance, the plane waves the distance along one axis,
         * the diamond the sum of the axis distances and the square the largest axis distance.
         */
        public int steps(int dx, int dy, int dz) {
            return switch (this) {
                // For example, an offset of (1, 1, 0) gives √2 ≈ 1.41, which rounds to 1 step, and
                // (1, 1, 1) gives √3 ≈ 1.73, which rounds to 2.
                case ROUND -> (int) Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
                // Height and z are ignored, so lamps sharing an x distance share a beat.
                case X -> Math.abs(dx);
                case Z -> Math.abs(dz);
                case DIAMOND -> Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                // For example, an offset of (3, -1, 2) counts 6 steps as a diamond and 3 as a
                // square.
                case SQUARE -> Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
            };
        }
    }
}
