/*
 * Block entity holding an optional NPC identifier and a generation number. `setup` writes both,
 * marks the entity dirty and triggers a block update, so clients receive the data packet built
 * from `getUpdateTag`. Saving and loading round-trip through the "Npc" and "Generation" keys.
 */
package de.seltavel.wover.story.impl.block;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.ApiStatus;

/** Server block entity of a vessel: the NPC it is set up for and that NPC's generation. */
@ApiStatus.Internal
public class VesselBlockEntity extends BlockEntity {
    /**
     * Stays empty until `setup` runs, or until a load finds a parsable "Npc" value.
     */
    private Optional<Identifier> npc = Optional.empty();
    private int generation;

    public VesselBlockEntity(BlockPos pos, BlockState state) {
        super(StoryBlocks.VESSEL_ENTITY, pos, state);
    }

    /** Stamps the vessel as aimed at {@code npc}. */
    public void setup(Identifier npc, int generation) {
        this.npc = Optional.of(npc);
        this.generation = generation;
        setChanged();
        if (level != null) {
            // Flag 3 combines neighbour notification with sending the change to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /** The NPC this vessel was formed into, if any. */
    public Optional<Identifier> npc() {
        return npc;
    }

    /** The NPC generation it was formed for. */
    public int generation() {
        return generation;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The "Npc" key is written only when present; the generation is always written.
        npc.ifPresent(id -> output.putString("Npc", id.toString()));
        output.putInt("Generation", generation);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing key, or a string that `tryParse` rejects (returns null), leaves `npc` empty,
        // because `Optional.map` turns a null result into empty.
        npc = input.getString("Npc").map(Identifier::tryParse);
        generation = input.getIntOr("Generation", 0);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only the custom fields are sent, not the position or type data.
        return saveCustomOnly(registries);
    }
}
