package de.seltavel.wover.block.api.redstone;

import de.seltavel.wover.block.impl.redstone.DiscoBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The base of every disco lamp's block entity: a loop of up to {@value #MAX_FRAMES} frames, each a
 * colour index between 0 and the lamp's colour count.
 *
 * <p>The frames are saved, synced to clients and carried on the item as the
 * {@link DiscoBlocks#FRAMES} component.
 */
public abstract class DiscoFramesBlockEntity extends BlockEntity {
    /** The longest loop one lamp can hold. */
    public static final int MAX_FRAMES = 64;

    /**
     * Replaced as a whole on every change, never edited in place.
     */
    protected List<Integer> frames;

    protected DiscoFramesBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, List<Integer> frames) {
        super(type, pos, state);
        // Copied without validation, so the caller's list is not shared.
        this.frames = new ArrayList<>(frames);
    }

    /**
     * The default frames: the colours 1 to the lamp's colour count in order, at most {@link #MAX_FRAMES}.
     */
    public static List<Integer> coloursInOrder(BlockState state) {
        // A block that is not a lamp counts as 1 colour, giving [1]. For example, 3 colours give
        // [1, 2, 3], and 100 colours give 1 to 64.
        int colours = state.getBlock() instanceof DiscoLampBlock lamp ? lamp.settings().colours() : 1;
        List<Integer> out = new ArrayList<>();
        for (int i = 1; i <= Math.min(colours, MAX_FRAMES); i++) out.add(i);
        return out;
    }

    public List<Integer> frames() {
        // Returns a copy, so callers cannot change the frames.
        return List.copyOf(frames);
    }

    /** The lamp's own spectrum – the bound of every frame it replays. */
    public int colours() {
        return getBlockState().getBlock() instanceof DiscoLampBlock lamp ? lamp.settings().colours() : 1;
    }

    /** Whether the list holds 1 to {@link #MAX_FRAMES} frames, each between 0 and {@code colours}. */
    public static boolean validFrames(List<Integer> frames, int colours) {
        if (frames.isEmpty() || frames.size() > MAX_FRAMES) return false;
        for (Integer f : frames) {
            // 0 is a valid frame, and the bound is inclusive: with 3 colours, 0 to 3 pass.
            if (f == null || f < 0 || f > colours) return false;
        }
        return true;
    }

    /** Sets the frames if they are valid for this lamp and syncs them to clients. */
    public boolean setFrames(List<Integer> next) {
        if (!validFrames(next, colours())) return false;

        // The list is stored before the hook runs, so subclasses see the new frames.
        frames = new ArrayList<>(next);
        framesChanged();
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        return true;
    }

    /** Hook for subclasses that have to react to new frames. */
    protected void framesChanged() {
    }

    /** Whether an empty frame list read from saved data is accepted. */
    protected boolean mayHaveNoFrames() {
        return false;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putIntArray("frames", frames.stream().mapToInt(Integer::intValue).toArray());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        input.getIntArray("frames").ifPresent(read -> {
            List<Integer> next = new ArrayList<>();
            for (int f : read) next.add(f);
            // An oversized list, or an empty one where empty frames are not allowed, keeps the current frames.
            if ((!next.isEmpty() || mayHaveNoFrames()) && next.size() <= MAX_FRAMES) frames = next;
        });
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        List<Integer> carried = components.get(DiscoBlocks.FRAMES);
        // An empty or oversized component is ignored, and its values are not range-checked.
        if (carried != null && !carried.isEmpty() && carried.size() <= MAX_FRAMES) {
            frames = new ArrayList<>(carried);
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Empty frames are not put on the item.
        if (!frames.isEmpty()) components.set(DiscoBlocks.FRAMES, List.copyOf(frames));
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // Frames travel as the item component, so they are dropped from the tag.
        output.discard("frames");
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same custom fields that are saved.
        return saveCustomOnly(registries);
    }
}
