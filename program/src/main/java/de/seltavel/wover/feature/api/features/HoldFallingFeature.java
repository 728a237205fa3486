/*
 * place rewrites the whole chunk containing the origin, not just one spot, going section by
 * section inside the optional min_y/max_y band. For each block, heldFor picks a stable replacement
 * for an unsupported falling block, and hardened picks concrete for powder next to water. After
 * each write, dropStranded clears whatever can no longer stand above the changed block. The result
 * is true only when at least one block was set.
 */
package de.seltavel.wover.feature.api.features;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ConcretePowderBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.feature.Feature;

import org.jetbrains.annotations.Nullable;

/**
 * Replaces falling blocks, such as sand, that have nothing to rest on with a stable block, and hardens
 * concrete powder that touches water.
 */
public record HoldFallingFeature(
        List<Held> blocks,
        boolean defaults,
        boolean harden,
        Optional<Integer> minY,
        Optional<Integer> maxY
) implements Feature {
    /**
     * Every key is optional. A missing blocks list is empty, defaults and harden default to true,
     * and an absent min_y or max_y leaves that side unbounded.
     */
    public static final MapCodec<HoldFallingFeature> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Held.CODEC.listOf().optionalFieldOf("blocks", List.of())
                    .forGetter(HoldFallingFeature::blocks),
            Codec.BOOL.optionalFieldOf("defaults", true)
                    .forGetter(HoldFallingFeature::defaults),
            Codec.BOOL.optionalFieldOf("harden", true).
                    forGetter(HoldFallingFeature::harden),
            Codec.INT.optionalFieldOf("min_y").forGetter(HoldFallingFeature::minY),
            Codec.INT.optionalFieldOf("max_y").forGetter(HoldFallingFeature::maxY)
    ).apply(instance, HoldFallingFeature::new));

    /**
     * Gives the same settings the codec produces when only blocks is given: defaults and hardening
     * on, and no y limits.
     */
    public HoldFallingFeature(List<Held> blocks) {
        this(blocks, true, true, Optional.empty(), Optional.empty());
    }

    @Override
    public MapCodec<HoldFallingFeature> codec() {
        return CODEC;
    }

    /**
     * Returns null for any non-falling block, so only falling blocks are ever held. The first Held
     * entry whose set contains the block wins, and defaultFor is consulted only when no entry
     * matches and defaults is on.
     */
    @Nullable
    public BlockState heldFor(BlockState state) {
        if (!(state.getBlock() instanceof FallingBlock)) return null;
        for (Held h : blocks) {
            if (state.is(h.falling)) return h.held;
        }
        return defaults ? defaultFor(state.getBlock()) : null;
    }

    /**
     * Maps sand to sandstone and red sand to red sandstone. For concrete powder it drops the
     * "_powder" suffix of the registry id within the same namespace, so
     * minecraft:white_concrete_powder becomes minecraft:white_concrete. Returns null when that
     * block is not registered, when the result would itself fall, or for any other block.
     */
    @Nullable
    public static BlockState defaultFor(Block block) {
        if (block == Blocks.SAND) return Blocks.SANDSTONE.defaultBlockState();
        if (block == Blocks.RED_SAND) return Blocks.RED_SANDSTONE.defaultBlockState();
        if (block instanceof ConcretePowderBlock) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (!id.getPath().endsWith("_powder")) return null;
            String path = id.getPath().substring(0, id.getPath().length() - "_powder".length());
            return BuiltInRegistries.BLOCK.getOptional(Identifier.fromNamespaceAndPath(id.getNamespace(), path))
                    .filter(b -> !(b instanceof FallingBlock))
                    .map(Block::defaultBlockState).orElse(null);
        }
        return null;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        ChunkAccess chunk = level.getChunk(pos);
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        // Absent bounds become Integer.MIN_VALUE and MAX_VALUE, which no y can pass, and bottom is
        // also clamped to the level's lowest y.
        int bottom = Math.max(level.getMinY(), minY.orElse(Integer.MIN_VALUE));
        int top = maxY.orElse(Integer.MAX_VALUE);
        LevelChunkSection[] sections = chunk.getSections();

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(), n = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            if (section == null || section.hasOnlyAir()) continue; //Skip entirely empty sections
            // Shifting the section Y left by 4 multiplies it by 16, giving the section's lowest
            // block y; for example, section -4 starts at y -64 and covers up to -49.
            int y0 = chunk.getSectionYFromSectionIndex(index) << 4;
            if (y0 > top || y0 + 15 < bottom) continue; //Skip sections outside the y range

            //Check if section contains any block we care about
            if (!section.maybeHas(s -> heldFor(s) != null || hardened(s) != null)) continue;

            // The maybeHas check above only filters whole sections. Each block is still tested
            // here, and layers outside bottom..top are skipped individually.
            for (int dy = 0; dy < 16; dy++) {
                int y = y0 + dy;
                if (y < bottom || y > top) continue;
                for (int dz = 0; dz < 16; dz++) {
                    for (int dx = 0; dx < 16; dx++) {
                        BlockState state = section.getBlockState(dx, dy, dz);
                        BlockState held = heldFor(state);
                        BlockState hard = hardened(state);
                        if (held == null && hard == null) continue;

                        // The block below is read from the chunk using world coordinates. A
                        // falling block is held only if that block gives way, so sand already
                        // resting on something solid is left alone.
                        p.set(x0 + dx, y - 1, z0 + dz);
                        if (held != null && !givesWay(chunk.getBlockState(p))) held = null;
                        p.setY(y);

                        // Water contact overrides the support check, so powder touching water
                        // hardens even when it rests on solid ground.
                        if (hard != null && touchesWater(level, p, n)) held = hard;

                        if (held != null) {
                            // Flag 2 sends the change to clients without neighbour block updates.
                            level.setBlock(p, held, 2);
                            changed = true;
                            // This moves p to y + 1, and dropStranded then walks it upward. That
                            // is harmless because the next block resets all three coordinates with
                            // p.set.
                            dropStranded(level, p.setY(y + 1));
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Gives concrete for any concrete powder when harden is on, otherwise null. Whether it is
     * applied is decided by touchesWater in place.
     */
    @Nullable
    private BlockState hardened(BlockState state) {
        return harden && state.getBlock() instanceof ConcretePowderBlock ? defaultFor(state.getBlock()) : null;
    }

    /**
     * Checks all six neighbours, reusing n as scratch. Water below always counts. Water on another
     * side counts only if that block's face toward pos is not sturdy, so a waterlogged block
     * presenting a full face to the powder does not harden it.
     */
    private static boolean touchesWater(WorldGenLevel level, BlockPos pos, BlockPos.MutableBlockPos n) {
        for (Direction d : Direction.values()) {
            BlockState there = level.getBlockState(n.setWithOffset(pos, d));
            if (!there.getFluidState().is(FluidTags.WATER)) continue;
            if (d == Direction.DOWN || !there.isFaceSturdy(level, n, d.getOpposite())) return true;
        }
        return false;
    }

    public static boolean givesWay(BlockState below) {
        return FallingBlock.isFree(below);
    }

    /**
     * Clears the block above a newly set block if it can no longer survive there. Air, plain
     * liquid blocks, falling blocks and blocks that still survive are left untouched.
     */
    private static void dropStranded(WorldGenLevel level, BlockPos.MutableBlockPos above) {
        BlockState plant = level.getBlockState(above);
        if (plant.isAir() || !plant.getFluidState().isEmpty() && plant.getBlock() instanceof LiquidBlock) return;
        if (plant.getBlock() instanceof FallingBlock || plant.canSurvive(level, above)) return;
        Block block = plant.getBlock();
        // Walks up through every consecutive copy of the same block, so a tall column is removed
        // whole. Each cell becomes its fluid's block, which keeps the water of a waterlogged plant
        // and leaves air otherwise.
        while (plant.getBlock() == block) {
            level.setBlock(above, plant.getFluidState().createLegacyBlock(), 2);
            plant = level.getBlockState(above.move(0, 1, 0));
        }
    }

    /**
     * If a state matches several entries, the first matching entry decides the held state.
     */
    public record Held(HolderSet<Block> falling, BlockState held) {
        /**
         * falling accepts any holder-set form the block registry codec allows, such as a tag or a
         * list. held is a full block state, so its properties can be given.
         */
        public static final Codec<Held> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                RegistryCodecs.holderSet(Registries.BLOCK).fieldOf("falling").forGetter(Held::falling),
                BlockState.CODEC.fieldOf("held").forGetter(Held::held)
        ).apply(instance, Held::new));

        /**
         * Shorthand for a single built-in block, held as the default state of the target block.
         */
        public Held(Block falling, Block held) {
            this(HolderSet.direct(falling.builtInRegistryHolder()), held.defaultBlockState());
        }
    }
}
