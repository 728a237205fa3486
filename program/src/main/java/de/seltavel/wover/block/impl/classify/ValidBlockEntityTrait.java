/*
 * Adds a block to a block entity type's set of valid blocks when the trait is applied at runtime.
 * The trait holds one BlockEntityType. It is encoded by that type's registry name under the
 * "block_entity_type" field. Its TraitType is registered through Traits.runtime. The runtime
 * method reaches the type's valid set through BlockEntityTypeAccessor, creates the set if it is
 * missing, and adds the block.
 */
package de.seltavel.wover.block.impl.classify;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.block.api.classify.BlockTrait;
import de.seltavel.wover.block.api.classify.TraitType;
import de.seltavel.wover.block.api.classify.Traits;
import de.seltavel.wover.block.impl.trait.BlockEntityTypeAccessor;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Lets a {@link Block} validate against a {@link BlockEntityType}.
 *
 * <p>Joins a block to the {@link BlockEntityType}'s valid set at runtime via
 * {@link BlockEntityTypeAccessor}, creating the set if the type has none yet.
 */
public final class ValidBlockEntityTrait extends BlockTrait {
    /**
     * Decoding maps a registry id to a new trait, and encoding reads the id back through
     * blockEntityType(), so the trait round-trips as one named field.
     */
    private static final MapCodec<ValidBlockEntityTrait> CODEC =
            BuiltInRegistries.BLOCK_ENTITY_TYPE.byNameCodec()
                    .xmap(ValidBlockEntityTrait::new, ValidBlockEntityTrait::blockEntityType)
                    .fieldOf("block_entity_type");

    public static final TraitType<ValidBlockEntityTrait> TYPE =
            Traits.runtime(LibWoverSets.C, "valid_block_entity", CODEC);

    private final BlockEntityType<?> blockEntityType;

    public ValidBlockEntityTrait(BlockEntityType<?> blockEntityType) {
        this.blockEntityType = blockEntityType;
    }

    public BlockEntityType<?> blockEntityType() {
        return blockEntityType;
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    @Override
    public void runtime(Block block) {
        if (blockEntityType instanceof BlockEntityTypeAccessor accessor) {
            Set<Block> set = accessor.wover_getValidSet();
            // A type with no set yet gets a fresh HashSet stored back through the accessor, so
            // later calls add to that same set. Adding a block twice leaves a single entry.
            if (set == null) {
                set = new HashSet<>();
                accessor.wover_setValidSet(set);
            }
            set.add(block);
        } else {
            // A type without the accessor has no valid set that can be changed, so the call throws
            // rather than quietly doing nothing.
            throw new IllegalArgumentException("BlockEntityType must implement BlockEntityTypeAccessor to be made valid for a block");
        }
    }
}
