/*
 * Lets a dripstone block fill a plain or partly filled cauldron with a matching cauldron variant.
 * The static lookup maps each source block to the cauldron variant that names it. The map is built
 * once, on the first lookup, from the block registry. canReceive uses that lookup to decide
 * whether a state can take a drip. receiveDrip calls canReceive first and then raises the fill by
 * one step.
 */
package de.seltavel.wover.block.api.terrain;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.cauldron.CauldronInteractions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A minimal cauldron variant that is filled by drips from a specific dripstone block.
 */
public class FilledCauldronBlock extends LayeredCauldronBlock {

    /**
     * Lazily built cache from source block to cauldron variant. It stays null until the first
     * filledBy(Block) call and then holds the registry contents as they were at that call.
     */
    @Nullable
    private static Map<Block, FilledCauldronBlock> bySource = null;
    private final Block filledBy;

    public FilledCauldronBlock(BlockBehaviour.Properties properties, Block filledBy) {
        super(Biome.Precipitation.NONE, CauldronInteractions.WATER, properties);
        this.filledBy = filledBy;
    }

    public Block filledBy() {
        return filledBy;
    }

    /**
     * Returns null when no registered variant names the given block, and callers treat that as
     * "cannot receive".
     */
    @Nullable
    public static FilledCauldronBlock filledBy(Block dripstone) {
        Map<Block, FilledCauldronBlock> map = bySource;
        if (map == null) {
            map = new HashMap<>();
            for (Block block : BuiltInRegistries.BLOCK) {
                if (block instanceof FilledCauldronBlock cauldron) {
                    // putIfAbsent keeps the first variant found in registry iteration order, so
                    // when two variants share a source, later ones are never returned.
                    map.putIfAbsent(cauldron.filledBy, cauldron);
                }
            }
            bySource = map;
        }
        return map.get(dripstone);
    }

    /**
     * Whether the dripstone can deliver into this state.
     */
    public static boolean canReceive(Block dripstone, BlockState state) {
        FilledCauldronBlock cauldron = filledBy(dripstone);
        if (cauldron == null) return false;

        // An empty vanilla cauldron always qualifies. A variant's own cauldron qualifies only
        // below full, so a drip never pushes LEVEL past its maximum.
        return state.is(Blocks.CAULDRON) || (
                state.is(cauldron) && !cauldron.isFull(state)
        );
    }

    public static boolean receiveDrip(Block dripstone, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!canReceive(dripstone, state)) return false;

        // Cannot be null here, because canReceive already returned false for sources without a
        // variant.
        FilledCauldronBlock cauldron = filledBy(dripstone);

        // An empty cauldron becomes the variant's default state. Otherwise LEVEL rises by one, for
        // example from 1 to 2.
        BlockState filled = state.is(Blocks.CAULDRON)
                ? cauldron.defaultBlockState()
                : state.setValue(LEVEL, state.getValue(LEVEL) + 1);

        level.setBlockAndUpdate(pos, filled);
        level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(filled));
        level.levelEvent(1047, pos, 0);
        return true;
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Pick-block on any fill level yields an empty vanilla cauldron item rather than an item
        // for this variant.
        return new ItemStack(Items.CAULDRON);
    }
}
