/*
 * Runs a redstone lamp whose state holds a frame: 0 when unlit, otherwise a colour from 1 to the
 * lamp's colour count that cycles over game time. A noise value sampled at the lamp's position
 * sets both the starting phase and the speed of that cycle. A lit lamp schedules its own block
 * tick for the moment its colour next changes, and the chain ends once it goes unlit or a
 * controller claims it through DiscoNetworks. Power can also reach a lamp through a chain of
 * undriven lamps, found by a bounded breadth-first search. Blocks must be built through create so
 * the frame range is known when the state definition is made.
 */
package de.seltavel.wover.block.api.redstone;

import de.seltavel.wover.block.impl.redstone.DiscoBlocks;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.levelgen.synth.Noise;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class DiscoLampBlock extends Block implements EntityBlock {
    /**
     * Opens the frame editor when a lamp is used on the client. Does nothing until set.
     */
    public static FrameEditor openEditor = (pos, state, entity) -> {};

    /**
     * Per-block tuning, normalised on construction: frequency counts colour changes per 20 ticks,
     * and powerDistance is how many lamp-to-lamp steps power may travel.
     */
    public record Settings(
            int colours,
            ResourceKey<NormalNoise.NoiseParameters> noise,
            float frequency,
            float spread,
            int powerDistance
    ) {
        /**
         * A colour count outside 1..MAX_COLOURS is rejected, while the other values are clamped:
         * frequency to 0..20, spread to at least 1 and powerDistance to 0..64.
         */
        public Settings(int colours, ResourceKey<NormalNoise.NoiseParameters> noise, float frequency, float spread, int powerDistance) {
            if (colours < 1 || colours > MAX_COLOURS) {
                throw new IllegalArgumentException("A disco lamp has 1 to " + MAX_COLOURS + " colours but has " + colours);
            }
            this.colours = colours;
            this.noise = noise;
            this.frequency = Mth.clamp(frequency, 0f, 20f);
            this.spread = Math.max(1f, spread);
            this.powerDistance = Mth.clamp(powerDistance, 0, 64);
        }

        /**
         * Colour changes per tick at a noise value.
         */
        public double changesPerTick(double noise) {
            // Spread scales the rate by noise. With frequency 2 and spread 4, noise 1 gives 2*4/20
            // = 0.4 changes per tick, noise 0 gives 0.1 and noise -1 gives 0.025. Because spread
            // is at least 1, the rate is positive unless frequency is 0.
            return frequency * Math.pow(spread, noise) / 20.0;
        }

        /**
         * The running colour count: the noise sets the starting phase, time moves it on.
         */
        public double cycleAt(double noise, long time) {
            // Noise -1 starts at 0 and noise 1 a full cycle later, so the phase spans every
            // colour. For example, 4 colours, noise 0, rate 0.1 and time 25 give 2 + 2.5 = 4.5.
            return (1.0 + noise) / 2.0 * colours + time * changesPerTick(noise);
        }

        /**
         * The colour at an instant, from 1 to {@code colours}.
         */
        public int colourAt(double noise, long time) {
            long cycle = (long) Math.floor(cycleAt(noise, time));
            // floorMod keeps the result in range even for a negative count. Continuing the
            // example, floor(4.5) = 4 and 4 mod 4 = 0, so this returns colour 1.
            return 1 + (int) Math.floorMod(cycle, (long) colours);
        }

        /** Ticks until the next change at an instant. */
        public int ticksToNextColour(double noise, long time) {
            double rate = changesPerTick(noise);
            // This only happens at frequency 0, and scheduleNext returns before reaching this
            // case.
            if (rate <= 0) return Integer.MAX_VALUE / 2;
            double position = cycleAt(noise, time);
            // The fraction of a colour still to go, divided by the rate. In the example, (5 - 4.5)
            // / 0.1 = 5 ticks.
            double exact = (Math.floor(position) + 1.0 - position) / rate;
            // The epsilon keeps rounding error from adding a tick; the wait is always at least one tick.
            return (int) Math.max(1, Math.min((double) (Integer.MAX_VALUE / 2), Math.ceil(exact - 1e-9)));
        }
    }

    @FunctionalInterface
    public interface FrameEditor {
        void open(BlockPos pos, BlockState state, @Nullable DiscoFramesBlockEntity entity);
    }

    /**
     * The upper bound of the frame property and of Settings.colours; frame 0 is kept for unlit.
     */
    public static final int MAX_COLOURS = 63;

    /** Most positions a power search visits. */
    private static final int MAX_SEARCH = 1024;

    /**
     * Hands the colour count to createBlockStateDefinition, which the Block constructor calls
     * before this class's fields are assigned.
     */
    private static final ThreadLocal<Integer> PENDING_COLOURS = new ThreadLocal<>();

    /**
     * Noise keys already warned about, shared by every lamp and thread, so each missing noise is
     * logged once.
     */
    private static final Set<ResourceKey<NormalNoise.NoiseParameters>> REPORTED = ConcurrentHashMap.newKeySet();

    public static DiscoLampBlock create(BlockBehaviour.Properties properties, Settings settings) {
        return withColours(settings.colours(), () -> new DiscoLampBlock(properties, settings));
    }

    protected static <B extends DiscoLampBlock> B withColours(int colours, Supplier<B> create) {
        PENDING_COLOURS.set(colours);
        try {
            return create.get();
        } finally {
            // The finally clears the value even when construction throws. A later construction
            // without withColours therefore still fails in createBlockStateDefinition instead of
            // reusing a stale count.
            PENDING_COLOURS.remove();
        }
    }

    private final Settings settings;
    private final IntegerProperty frame;

    protected DiscoLampBlock(BlockBehaviour.Properties properties, Settings settings) {
        super(properties);
        this.settings = settings;
        // The property was made inside the superclass constructor, so it is fetched back by name.
        this.frame = (IntegerProperty) stateDefinition.getProperty("frame");
        // Blocks start unlit.
        this.registerDefaultState(
                stateDefinition.any().setValue(frame, 0));
        // Controllers share this constructor but are not listed with the lamps.
        if (!(this instanceof DiscoControllerBlock)) {
            DiscoBlocks.LAMPS.add(this);
        }
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            // The editor opens only on the client and receives null when no frames entity is
            // present. Both sides return SUCCESS.
            openEditor.open(pos, state, level.getBlockEntity(pos) instanceof DiscoFramesBlockEntity one ? one : null);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void setPlacedBy(
            Level level,
            BlockPos pos,
            BlockState state,
            @Nullable LivingEntity placer,
            ItemStack stack
    ) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Frames carried on the item are copied into the placed lamp, on the server only and never
        // for a controller.
        List<Integer> carried = stack.get(DiscoBlocks.FRAMES);
        if (level instanceof ServerLevel server
                && carried != null
                && !(this instanceof DiscoControllerBlock)) {
            DiscoBlocks.setLampFrames(server, pos, carried);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        Integer number = PENDING_COLOURS.get();
        if (number == null) {
            throw new IllegalStateException(
                    "A DiscoLampBlock is made with DiscoLampBlock.create (or DiscoControllerBlock.create)");
        }
        builder.add(IntegerProperty.create("frame", 0, number));
    }

    public IntegerProperty frame() {
        return frame;
    }

    public Settings settings() {
        return settings;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return stateFor(context.getLevel(), context.getClickedPos(), isPowered(context.getLevel(), context.getClickedPos()));
    }

    @Override
    protected void onPlace(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState oldState,
            boolean movedByPiston
    ) {
        // A frame change made by setBlock also arrives here with the same block. This check limits
        // the network notice and the scheduling to a real placement.
        if (level instanceof ServerLevel server && !state.is(oldState.getBlock())) {
            DiscoNetworks.lampPlaced(server, pos);
            // A lamp placed already lit starts its own tick chain.
            if (state.getValue(frame) > 0) scheduleNext(server, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // The claim is dropped and its controller marked dirty before the usual neighbour updates
        // run.
        DiscoNetworks.lampRemoved(level, pos);
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
    }

    @Override
    protected void neighborChanged(
            BlockState state,
            Level level,
            BlockPos pos,
            Block neighborBlock,
            @Nullable Orientation orientation,
            boolean movedByPiston
    ) {
        // A driven lamp is left to its controller.
        if (level instanceof ServerLevel server && !DiscoNetworks.isDriven(server, pos)) {
            // Only a change of power state matters; a lamp already lit keeps its own schedule.
            boolean powered = isPowered(level, pos);
            if (powered == (state.getValue(frame) > 0)) return;
            level.setBlock(pos, stateFor(level, pos, powered), Block.UPDATE_ALL);
            // Turning off needs no cancel, because the pending tick returns early at frame 0.
            if (powered) scheduleNext(server, pos);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Returning without rescheduling ends the tick chain.
        if (state.getValue(frame) == 0
                || DiscoNetworks.isDriven(level, pos)) {
            return;
        }
        // If the colour has not moved yet, only the next tick is scheduled.
        int now = colourAt(level, pos, level.getGameTime());
        if (now != state.getValue(frame)) {
            // No neighbour update: the colour is its own clock, and neighbours need not react to it.
            level.setBlock(pos, state.setValue(frame, now), Block.UPDATE_CLIENTS);
        }
        scheduleNext(level, pos);
    }

    /** Puts the lamp into the state for its current power, and starts its schedule when powered. */
    public void refresh(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // By the time a controller releases this position, it may hold another block.
        if (!state.is(this)) return;
        boolean powered = isPowered(level, pos);
        BlockState next = stateFor(level, pos, powered);
        // Block states are shared instances, so comparing identity shows whether anything changed.
        if (next != state) level.setBlock(pos, next, Block.UPDATE_ALL);
        if (powered) scheduleNext(level, pos);
    }

    public BlockState showing(int value) {
        // Values above the colour count wrap into 1..colours. With 4 colours, 6 gives 1 + 5 % 4 =
        // 2; zero or a negative value shows unlit.
        return defaultBlockState().setValue(frame, value <= 0 ? 0 : 1 + (value - 1) % settings.colours());
    }

    private BlockState stateFor(Level level, BlockPos pos, boolean powered) {
        if (!powered) return defaultBlockState();
        // Only a ServerLevel can sample the noise, so the client shows colour 1 until the server's
        // state arrives.
        return defaultBlockState().setValue(frame, level instanceof ServerLevel server
                ? colourAt(server, pos, level.getGameTime())
                : 1);
    }

    void scheduleNext(ServerLevel level, BlockPos pos) {
        // At frequency 0 the colour is fixed by the noise phase alone, so no tick is scheduled.
        if (settings.frequency() <= 0) return;
        level.scheduleTick(pos, this, ticksToNextColour(level, pos, level.getGameTime()));
    }

    /**
     * True when {@code start} is powered itself or reaches power through up to
     * {@code powerDistance} steps of lamps that no controller drives.
     */
    boolean isPowered(Level level, BlockPos start) {
        if (level.hasNeighborSignal(start)) return true;
        if (settings.powerDistance() == 0) return false;

        // A breadth-first search in which depth runs parallel to queue, holding one entry for each
        // queued position.
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        ArrayDeque<Integer> depth = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        depth.add(0);
        // seen also counts rejected neighbours, so MAX_SEARCH bounds every checked position, not
        // just lamps.
        while (!queue.isEmpty() && seen.size() < MAX_SEARCH) {
            BlockPos at = queue.poll();
            int steps = depth.poll();
            // Positions at the limit are tested but not expanded. With powerDistance 2, lamps up
            // to two steps from start are checked for signal.
            if (steps >= settings.powerDistance()) continue;
            for (Direction d : Direction.values()) {
                BlockPos next = at.relative(d);
                // seen.add comes first so each position is tested once. Unloaded positions, other
                // blocks and controllers break the chain.
                if (!seen.add(next) || !level.isLoaded(next)
                        || !(level.getBlockState(next).getBlock() instanceof DiscoLampBlock lamp)
                        || lamp instanceof DiscoControllerBlock) continue;
                // A lamp running off a controller does not pass power on.
                if (level instanceof ServerLevel server && DiscoNetworks.isDriven(server, next)) continue;
                // Signal is tested when a lamp is discovered, so the search can stop before
                // expanding it.
                if (level.hasNeighborSignal(next)) return true;
                queue.add(next);
                depth.add(steps + 1);
            }
        }
        return false;
    }

    public int colourAt(ServerLevel level, BlockPos pos, long time) {
        return settings.colourAt(noiseAt(level, pos), time);
    }

    public int ticksToNextColour(ServerLevel level, BlockPos pos, long time) {
        return settings.ticksToNextColour(noiseAt(level, pos), time);
    }

    private double noiseAt(ServerLevel level, BlockPos pos) {
        try {
            Noise noise = level.getChunkSource().randomState().getOrCreateNoise(settings.noise());
            // Clamping keeps the phase in cycleAt within a single cycle.
            return Mth.clamp(noise.get(pos.getX(), pos.getY(), pos.getZ()), -1.0, 1.0);
        } catch (RuntimeException missing) {
            // The noise may be missing from the loaded data: fall back to one phase and report it once.
            if (REPORTED.add(settings.noise())) {
                LibWoverSets.C.LOG.warn("The noise " + settings.noise().identifier()
                        + " of " + this + " is missing; its lamps all cycle alike");
            }
            // With noise 0, every lamp of this block shares phase colours/2 and rate frequency/20.
            return 0.0;
        }
    }
}
