/*
 * Keeps, for each lamp, an optional list of its own frames, held in the parent's frame storage,
 * plus a colour offset. Both of its mutators mark the entity changed and push a block update to
 * clients. Only a non-zero offset is written to saved data.
 */
package de.seltavel.wover.block.api.redstone;

import de.seltavel.wover.block.impl.redstone.DiscoBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The block entity of a lamp: an optional set of frames of its own and a colour offset.
 */
public class DiscoLampBlockEntity extends DiscoFramesBlockEntity {
    /** Colour offset, from 0 to {@link DiscoLampBlock#MAX_COLOURS}. */
    private int offset;

    public DiscoLampBlockEntity(BlockPos worldPosition, BlockState blockState) {
        this(worldPosition, blockState, List.of());
    }

    public DiscoLampBlockEntity(BlockPos worldPosition, BlockState blockState, List<Integer> frames) {
        super(DiscoBlocks.LAMP_ENTITY, worldPosition, blockState, frames);
    }

    /**
     * An empty frame list is allowed and means the lamp keeps none of its own.
     */
    @Override
    protected boolean mayHaveNoFrames() {
        return true;
    }

    /** True when the lamp keeps frames of its own. */
    public boolean hasOwnFrames() {
        return !frames.isEmpty();
    }

    public void dropOwnFrames() {
        frames = new ArrayList<>();
        changed();
    }

    public int offset() {
        return offset;
    }

    public void setOffset(int offset) {
        // Wraps into 0..MAX_COLOURS: -1 becomes 63 and 64 becomes 0.
        this.offset = Math.floorMod(offset, DiscoLampBlock.MAX_COLOURS + 1);
        changed();
    }

    /**
     * True when the entity holds nothing beyond the defaults.
     */
    public boolean isPlain() {
        return frames.isEmpty() && offset == 0;
    }

    private void changed() {
        setChanged();
        // Before the entity is in a level, there are no clients to tell.
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (offset != 0) output.putInt("offset", offset);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing key loads as 0, matching the write that is skipped for 0.
        offset = input.getIntOr("offset", 0);
    }
}
