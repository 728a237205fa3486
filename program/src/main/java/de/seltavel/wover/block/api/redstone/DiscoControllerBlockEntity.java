package de.seltavel.wover.block.api.redstone;

import de.seltavel.wover.block.impl.redstone.DiscoBlocks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The block entity of a {@link DiscoControllerBlock}: holds the frames like every other disco lamp, plus
 * optional own chase controls that override those of the block.
 *
 * <p>Each server tick it advances a playhead by the controls' frame rate scaled by the redstone power,
 * and pushes the current frame to itself and to every lamp found by its search, each lamp lagging by the
 * chase along the wave. The playhead and the own controls are saved; the found lamps are not and are
 * searched again.
 */
public class DiscoControllerBlockEntity extends DiscoFramesBlockEntity {
    /** How often the grid is re-searched while nothing has marked it dirty, in ticks. */
    public static final int RESCAN_TICKS = 20 * 5;

    /**
     * One lamp of the grid: where it is, how far away from the controller, and which way – the offset
     * decides how far behind the controller the lamp's frame lags.
     */
    private record Lamp(BlockPos pos, int distance, int dx, int dy, int dz) {
    }

    /** The own chase; a negative value defers to the controls of the placed block. */
    private int chase = -1;
    /** The own wave; {@code null} defers to the controls of the placed block. */
    private DiscoControllerBlock.Wave wave;
    /** The playhead in beats, advanced by the frame rate scaled by the redstone power. */
    private double progress;
    /** The lamps claimed for this controller – derived, never saved. */
    private final List<Lamp> lamps = new ArrayList<>();
    /**
     * Starts dirty so that the first server tick searches the grid.
     */
    private boolean networkDirty = true;
    /** Whether the frames have to be pushed through the lamps again – after a search or new frames. */
    private boolean reshow;
    /** The beat shown last – {@code -1} while unpowered, {@code -2} before anything was shown. */
    private int shown = -2;
    private int ticks;

    public DiscoControllerBlockEntity(BlockPos pos, BlockState state) {
        super(DiscoBlocks.CONTROLLER_ENTITY, pos, state, coloursInOrder(state));
    }

    @Override
    protected void framesChanged() {
        // New frames restart the loop at beat 0.
        progress = 0;
        reshow = true;
    }

    /** The chase count, own controls first: the controls of the placed block decide while nothing is stored. */
    public int chase() {
        // The own value wins when it is 0 or more. A block that is no longer a controller yields
        // 0.
        return chase >= 0 ? chase : getBlockState().getBlock() instanceof DiscoControllerBlock c ? c.controls().chase() : 0;
    }

    /** The chase wave, own controls first: the controls of the placed block decide while nothing is stored. */
    public DiscoControllerBlock.Wave wave() {
        if (wave != null) return wave;
        return getBlockState().getBlock() instanceof DiscoControllerBlock c ? c.controls().wave() : DiscoControllerBlock.Wave.ROUND;
    }

    /**
     * Stores own chase controls: how many frames the wave runs behind per step and in which shape.
     */
    public boolean setControls(int chase, DiscoControllerBlock.Wave wave) {
        // Unlike Controls, this rejects out-of-range input instead of clamping it, and a rejected
        // call changes nothing.
        if (chase < 0 || chase >= DiscoFramesBlockEntity.MAX_FRAMES || wave == null) return false;
        this.chase = chase;
        this.wave = wave;
        reshow = true;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        return true;
    }

    /** The frames of a lamp changed: push them to the grid once. */
    public void lampFramesChanged() {
        reshow = true;
    }

    /** Something near the grid changed: the lamps may have to change hands. */
    public void markNetworkDirty() {
        networkDirty = true;
    }

    /** The positions of the lamps found by the last search. */
    public List<BlockPos> lamps() {
        return lamps.stream().map(Lamp::pos).toList();
    }

    void serverTick(ServerLevel level) {
        // While the block is not a controller, nothing runs at all, not even the search.
        if (!(getBlockState().getBlock() instanceof DiscoControllerBlock block)) return;
        // Re-search the grid when marked dirty and every RESCAN_TICKS ticks.
        ticks++;
        // The search runs before showing, so this tick already lights the fresh lamps.
        // RESCAN_TICKS of 100 means a search every 5 seconds.
        if (networkDirty || (ticks % RESCAN_TICKS) == 0) search(level, block);

        int signal = level.getBestNeighborSignal(worldPosition);
        // No power and no frames are treated alike: frame 0 is pushed once, then again only when a
        // reshow is requested.
        if (signal <= 0 || frames.isEmpty()) {
            if (shown != -1 || reshow) show(level, block, -1);
            return;
        }

        // The grid runs at the controls' frame rate per second while at full power; the signal scales
        // the speed linearly.
        progress += block.controls().fps() * signal / 15.0 / 20.0;
        // Start over before the playhead could overflow the int below.
        if (progress >= (1 << 30) - 0.5) progress = 0;
        // For example, at 10 fps and signal 15 the playhead gains 0.5 beats per tick, a new frame
        // every 2 ticks. At signal 6 it gains 0.2 beats, a new frame every 5 ticks. The reset
        // above jumps back to beat 0.
        int beat = (int) Math.floor(progress);
        if (beat != shown || reshow) show(level, block, beat);
    }

    private void show(ServerLevel level, DiscoControllerBlock block, int beat) {
        // These are set before pushing, so a lamp found gone below only marks the network dirty
        // and does not force another reshow.
        shown = beat;
        reshow = false;

        int chase = chase();
        DiscoControllerBlock.Wave wave = wave();
        // The controller itself shows its current frame, or 0 while unpowered.
        set(level, worldPosition, block, beat < 0 ? 0 : frameOf(frames, beat));
        for (Lamp lamp : lamps) {
            // Unloaded lamps stay in the list and are skipped without marking the network dirty.
            if (!level.isLoaded(lamp.pos())) continue;
            int value = 0;
            if (beat >= 0) {
                List<Integer> played = frames;
                int offset = 0;
                // A lamp without a DiscoLampBlockEntity plays the controller's frames with offset
                // 0.
                if (level.getBlockEntity(lamp.pos()) instanceof DiscoLampBlockEntity entity) {
                    if (entity.hasOwnFrames()) played = entity.frames;
                    offset = entity.offset();
                }
                // The chase: every lamp lags the controller by the chase per wave step and by its own
                // offset, and plays its own frames if it has any.
                value = frameOf(played, beat - offset - (chase * wave.steps(lamp.dx(), lamp.dy(), lamp.dz())));
            }
            // False means the position holds no disco lamp, or now holds a controller.
            if (!set(level, lamp.pos(), null, value)) {
                // The lamp is gone: search again next tick.
                networkDirty = true;
            }
        }
    }

    /** The frame stored at a playhead position; {@code index} is allowed to be negative. */
    public static int frameOf(List<Integer> frames, int index) {
        // Example with 4 frames: index 4 gives frame 0, and index -5 gives frame 3. An empty list
        // gives 0.
        return frames.isEmpty() ? 0 : frames.get(Math.floorMod(index, frames.size()));
    }

    /** Sets a lamp to a frame – {@code false} if there is no matching disco lamp at the position. */
    private static boolean set(ServerLevel level, BlockPos pos, DiscoLampBlock known, int value) {
        BlockState state = level.getBlockState(pos);
        // Only the controller passes its own block. For other positions, controllers are refused
        // so one controller never drives another.
        DiscoLampBlock lamp = known != null ? known :
                state.getBlock() instanceof DiscoLampBlock l && !(l instanceof DiscoControllerBlock) ? l : null;
        if (lamp == null || !state.is(lamp)) return false;
        BlockState next = lamp.showing(value);
        // Block states are shared instances, so the identity check skips updates that change
        // nothing.
        if (next != state) level.setBlock(pos, next, Block.UPDATE_CLIENTS);
        return true;
    }

    /**
     * Searches the grid breadth-first outwards from the controller, up to the reach and the lamp limit,
     * claiming every disco lamp found through {@link DiscoNetworks}. Lamps this controller held before
     * and did not find again are released.
     */
    private void search(ServerLevel level, DiscoControllerBlock block) {
        // Cleared first, so a lamp found missing during the next show marks the grid dirty again.
        networkDirty = false;

        DiscoControllerBlock.Controls controls = block.controls();
        List<Lamp> found = new ArrayList<>();
        LongOpenHashSet seen = new LongOpenHashSet();
        LongOpenHashSet kept = new LongOpenHashSet();
        ArrayDeque<Lamp> queue = new ArrayDeque<>();
        // The controller is marked seen at distance 0, so the search never steps back onto it.
        seen.add(worldPosition.asLong());
        queue.add(new Lamp(worldPosition, 0, 0, 0, 0));

        while (!queue.isEmpty() && found.size() < controls.maxLamps()) {
            Lamp at = queue.poll();
            // Lamps at exactly the reach are kept but not expanded. A reach of 1 finds only the
            // six neighbours.
            if (at.distance() >= controls.reach()) continue;
            for (Direction direction : Direction.values()) {
                BlockPos next = at.pos().relative(direction);
                // Each position is tested once per search. Unloaded positions, non-lamp blocks,
                // controllers and lamps whose claim failed all end a path.
                if (!seen.add(next.asLong()) || !level.isLoaded(next)) continue;
                if (!(level.getBlockState(next).getBlock() instanceof DiscoLampBlock lamp)) continue;
                // Other controllers are never claimed.
                if (lamp instanceof DiscoControllerBlock || !DiscoNetworks.claim(level, next, worldPosition, at.distance() + 1))
                    continue;

                Lamp lamp2 = new Lamp(next.immutable(), at.distance() + 1,
                        next.getX() - worldPosition.getX(), next.getY() - worldPosition.getY(), next.getZ() - worldPosition.getZ());
                found.add(lamp2);
                kept.add(next.asLong());
                queue.add(lamp2);
                // Hitting the limit ends both loops, because the outer loop checks the same size.
                if (found.size() >= controls.maxLamps()) break;
            }
        }

        lamps.clear();
        lamps.addAll(found);
        // Lamps held before but not found in this search are released, and only afterwards are
        // their positions refreshed.
        DiscoNetworks.refresh(level, DiscoNetworks.release(level, worldPosition, kept::contains));
        reshow = true;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The playhead is saved so playback resumes where it stopped.
        output.putDouble("progress", progress);
        // Negative chase and a missing wave defer to the controls of the placed block.
        if (chase >= 0) output.putInt("chase", chase);
        if (wave != null) output.store("wave", DiscoControllerBlock.Wave.CODEC, wave);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        progress = input.getDoubleOr("progress", 0.0);
        chase = input.getIntOr("chase", -1);
        wave = input.read("wave", DiscoControllerBlock.Wave.CODEC).orElse(null);
        // Forces the loaded frames out to the lamps on the next powered or unpowered tick.
        reshow = true;
    }
}
