package de.seltavel.wover.block.api.predicate;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.block.api.classify.SurvivesOnTrait;
import de.seltavel.wover.block.impl.predicate.BlockPredicatesImpl;
import de.seltavel.wover.entrypoint.LibWoverBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicateType;

import org.jetbrains.annotations.NotNull;

/**
 * The support test for decorations as a vanilla block predicate, so that it can be nested inside other
 * predicates and referenced by a {@link SurvivesOnTrait}.
 *
 * <p>A block is a support when it is solid with a sturdy face towards the decoration, or when it is
 * leaves whose shape fills the whole block.
 */
@SuppressWarnings("deprecation")
public record DecorationSupport(Direction face) implements BlockPredicate {
    /** Supported by the upward face of the block below. */
    public static final DecorationSupport GROUND = new DecorationSupport(Direction.UP);

    /** The standalone support test used by {@link #test}: a solid, sturdy face – or full-block leaves. */
    public static boolean isSupport(BlockGetter level, BlockPos supportPos, BlockState support, Direction face) {
        // The sturdy-face check runs only for solid blocks, and full-block leaves pass even when
        // they are not solid.
        return (support.isSolid() && support.isFaceSturdy(level, supportPos, face))
                || isCubeLeaves(level, supportPos, support);
    }

    /**
     * Whether the block survives on the given ground: only blocks whose survives-on trait uses this
     * predicate qualify, and then either the support test or the trait's own test has to pass.
     */
    public static boolean survivesOn(Block block, BlockGetter level, BlockPos groundPos, BlockState ground, Direction face) {
        // A block without a survives-on trait, or whose trait does not use this predicate, never
        // survives here, even on sturdy ground. The support test runs before the trait's own test.
        return SurvivesOnTrait.TYPE.get(block)
                .filter(t -> t.usesPredicate(TYPE_ID))
                .map(t -> isSupport(level, groundPos, ground, face) || t.test(level, groundPos, ground))
                .orElse(false);
    }

    /** Whether the block's survives-on trait uses this predicate. */
    public static boolean carries(Block block) {
        return SurvivesOnTrait.TYPE.get(block).filter(t -> t.usesPredicate(TYPE_ID)).isPresent();
    }

    /** Leaves qualify once their shape fills the whole block. */
    public static boolean isCubeLeaves(BlockGetter level, BlockPos supportPos, BlockState support) {
        // The shape is read at the position, so leaves pass only while their shape there fills the
        // block.
        return support.is(BlockTags.LEAVES) && Block.isShapeFullBlock(support.getShape(level, supportPos));
    }

    public static final Identifier TYPE_ID = LibWoverBlock.C.id("decoration_support");
    /**
     * A missing "face" field decodes as UP, the same as GROUND.
     */
    public static final MapCodec<DecorationSupport> CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    Direction.CODEC.optionalFieldOf("face", Direction.UP).forGetter(DecorationSupport::face)
            ).apply(i, DecorationSupport::new));

    /**
     * TYPE_ID has to stay declared above this line, or registration would run while it is still
     * null.
     */
    public static final BlockPredicateType<DecorationSupport> TYPE = BlockPredicatesImpl.register(
            TYPE_ID,
            CODEC
    );

    @Override
    public @NotNull BlockPredicateType<?> type() {
        return TYPE;
    }

    @Override
    public boolean test(LevelAccessor level, BlockPos groundPos) {
        // The position tested is the supporting block, not the decoration on it.
        BlockState ground = level.getBlockState(groundPos);
        return isSupport(level, groundPos, ground, face);
    }
}
