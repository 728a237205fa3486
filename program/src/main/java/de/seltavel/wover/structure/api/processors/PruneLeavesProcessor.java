package de.seltavel.wover.structure.api.processors;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.structure.impl.processors.StructureProcessorManagerImpl;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Recomputes the {@code DISTANCE} of the decaying leaves of a placed template.
 *
 * <p>A flood fill runs from the wood next to the template's leaves through those leaves; each
 * leaf gets its distance to the nearest wood, and leaves that no wood reaches within
 * {@link #HELD} steps are dropped.
 */
public class PruneLeavesProcessor implements StructureProcessor {
    /**
     * The processor has no state, so the codec always hands out this one instance.
     */
    public static final PruneLeavesProcessor INSTANCE = new PruneLeavesProcessor();
    public static final MapCodec<PruneLeavesProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

    /**
     * The largest distance to wood a kept leaf may have.
     */
    public static final int HELD = 6;

    // What a position holds for the fill: neither leaf nor wood, a leaf, or something that holds
    // leaves (this includes positions that are unknown).
    private static final byte NOTHING = 1;
    /**
     * The kinds start at 1 because 0 in the kind cache means a position has not been looked up
     * yet.
     */
    private static final byte LEAF = 2;
    private static final byte WOOD = 3;
    /**
     * Direction.values() builds a new array on every call; this copy is shared.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private PruneLeavesProcessor() {
    }

    @NotNull
    @Override
    public List<StructureTemplate.StructureBlockInfo> finalizeProcessing(
            @NotNull ServerLevelAccessor level,
            @NotNull BlockPos position,
            @NotNull BlockPos referencePos,
            @NotNull List<StructureTemplate.StructureBlockInfo> originalBlockInfoList,
            @NotNull List<StructureTemplate.StructureBlockInfo> processedBlockInfoList,
            @NotNull StructurePlaceSettings settings
    ) {
        BoundingBox box = settings.getBoundingBox();
        return prune(processedBlockInfoList, pos -> {
            if (box != null && !box.isInside(pos)) return null; // outside the box: unknown, counts as wood
            // Chunks that are not loaded are not read; they count as air.
            if (!level.hasChunk(SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getZ()))) {
                // Wood in an unloaded chunk therefore holds no leaves, and leaves that rely on it
                // may be dropped.
                return Blocks.AIR.defaultBlockState();
            }
            return level.getBlockState(pos);
        });
    }

    /**
     * The fill itself, independent of a level: the template's own blocks come from
     * {@code blocks}, every other position is read from {@code world} ({@code null} for unknown).
     *
     * <p>The first pass starts at every decaying leaf of the template and follows leaves to find
     * the wood around them; the second pass spreads the distance from that wood through the
     * leaves reached in the first pass.
     */
    public static List<StructureTemplate.StructureBlockInfo> prune(
            List<StructureTemplate.StructureBlockInfo> blocks,
            Function<BlockPos, @Nullable BlockState> world
    ) {
        // Template blocks take precedence over the world at their positions. With duplicate
        // positions, the last block wins.
        Long2ObjectOpenHashMap<BlockState> own = new Long2ObjectOpenHashMap<>(blocks.size());
        for (StructureTemplate.StructureBlockInfo info : blocks) own.put(info.pos().asLong(), info.state());

        LongArrayList leaves = new LongArrayList();
        for (Long2ObjectMap.Entry<BlockState> entry : own.long2ObjectEntrySet()) {
            if (decays(entry.getValue())) leaves.add(entry.getLongKey());
        }
        // Without decaying leaves the list is returned as it is, the same instance.
        if (leaves.isEmpty()) return blocks;

        // Cached kind per position, so every position is looked up at most once.
        Long2ByteOpenHashMap kinds = new Long2ByteOpenHashMap(); // 0 = not looked up yet
        // Depths and distances stay at or below HELD, so a byte holds them.
        Long2ByteOpenHashMap depth = new Long2ByteOpenHashMap(); // leaf hops from the template's leaves, -1 = not reached
        depth.defaultReturnValue((byte) -1);
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        LongArrayList wood = new LongArrayList();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        for (int i = 0; i < leaves.size(); i++) {
            long leaf = leaves.getLong(i);
            // The template's leaves are cached as LEAF up front, so they are never read from the
            // world.
            depth.put(leaf, (byte) 0);
            kinds.put(leaf, LEAF);
            queue.enqueue(leaf);
        }
        // First pass: spread through leaves and collect the wood next to them.
        while (!queue.isEmpty()) {
            long pos = queue.dequeueLong();
            byte d = depth.get(pos);
            int x = BlockPos.getX(pos), y = BlockPos.getY(pos), z = BlockPos.getZ(pos);
            for (Direction direction : DIRECTIONS) {
                at.set(x + direction.getStepX(), y + direction.getStepY(), z + direction.getStepZ());
                long next = at.asLong();
                byte kind = kinds.get(next);
                if (kind == 0) {
                    BlockState state = own.get(next);
                    // world gets the reused mutable position, so it must not keep it beyond the
                    // call.
                    if (state == null) state = world.apply(at);
                    kind = kindOf(state);
                    kinds.put(next, kind);
                    // Wood is added only on its first lookup, so the list holds each position
                    // once.
                    if (kind == WOOD) wood.add(next);
                }
                // Leaves are followed for fewer than HELD hops.
                if (kind == LEAF && d + 1 < HELD && depth.get(next) < 0) {
                    depth.put(next, (byte) (d + 1));
                    queue.enqueue(next);
                }
            }
        }

        // Second pass: distance from the nearest wood, through the leaves reached above.
        Long2ByteOpenHashMap distance = new Long2ByteOpenHashMap(); // hops from the nearest wood, -1 = not reached
        distance.defaultReturnValue((byte) -1);
        for (int i = 0; i < wood.size(); i++) {
            distance.put(wood.getLong(i), (byte) 0);
            queue.enqueue(wood.getLong(i)); // the first pass has emptied the queue; reuse it
        }
        while (!queue.isEmpty()) {
            long pos = queue.dequeueLong();
            byte d = distance.get(pos);
            // A leaf at distance HELD is kept but passes no distance on.
            if (d >= HELD) continue;
            int x = BlockPos.getX(pos), y = BlockPos.getY(pos), z = BlockPos.getZ(pos);
            for (Direction direction : DIRECTIONS) {
                long next = BlockPos.asLong(x + direction.getStepX(), y + direction.getStepY(), z + direction.getStepZ());
                // Only leaves reached in the first pass have a depth, so wood and other blocks
                // never get a distance. Breadth-first order makes the first distance set the
                // shortest.
                if (depth.get(next) >= 0 && distance.get(next) < 0) {
                    distance.put(next, (byte) (d + 1));
                    queue.enqueue(next);
                }
            }
        }

        List<StructureTemplate.StructureBlockInfo> out = new ArrayList<>(blocks.size());
        for (StructureTemplate.StructureBlockInfo info : blocks) {
            // Blocks that do not decay, persistent leaves included, pass through unchanged.
            if (!decays(info.state())) {
                out.add(info);
                continue;
            }
            byte d = distance.get(info.pos().asLong());
            if (d < 0) continue; // no wood within reach: dropped
            // A template leaf is never wood, so d is between 1 and HELD here.
            BlockState state = info.state().setValue(BlockStateProperties.DISTANCE, (int) d);
            // setValue returns the same state when the value does not change.
            out.add(state == info.state() ? info
                    : new StructureTemplate.StructureBlockInfo(info.pos(), state, info.nbt()));
        }
        return out;
    }

    // Leaves are recognized by the DISTANCE property; blocks that prevent leaf decay and unknown
    // positions hold leaves, everything else holds nothing.
    private static byte kindOf(@Nullable BlockState state) {
        // A block in the decay-preventing tag counts as wood even when it has DISTANCE, because
        // the tag is checked first.
        if (state != null && !state.is(BlockTags.PREVENTS_NEARBY_LEAF_DECAY)) {
            return state.hasProperty(BlockStateProperties.DISTANCE) ? LEAF : NOTHING;
        }
        return WOOD;
    }

    /**
     * Leaves that can decay: they have {@code DISTANCE}, do not prevent leaf decay themselves and
     * are not persistent.
     */
    static boolean decays(BlockState state) {
        if (!state.hasProperty(BlockStateProperties.DISTANCE)) return false;
        if (state.is(BlockTags.PREVENTS_NEARBY_LEAF_DECAY)) return false;
        // Leaves without a PERSISTENT property always decay.
        return !state.hasProperty(BlockStateProperties.PERSISTENT)
               || !state.getValue(BlockStateProperties.PERSISTENT);
    }

    @NotNull
    @Override
    public MapCodec<? extends StructureProcessor> codec() {
        return StructureProcessorManagerImpl.PRUNE_LEAVES;
    }
}
