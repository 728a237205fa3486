/*
 * Extends the vanilla jigsaw placer's tryPlacingChildren through several wrapped operations that
 * share two per-call fields. At the head of each call the source piece is kept only when its
 * element is an SdfPoolElement, and the cached own free space is cleared. Piece construction binds
 * the element with SdfElementContext, the second jigsaw lookup reports the parent jigsaw's
 * position and facing to the current context, and the deflated candidate box is trimmed by the
 * configured overlap. The collision test may then accept a box that fits the source's own free
 * space, and every box that is taken is removed from that space as well.
 */
package de.seltavel.wover.structure.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.seltavel.wover.structure.api.structures.sdf.SdfPoolElement;
import de.seltavel.wover.structure.impl.sdf.SdfAttachSpace;
import de.seltavel.wover.structure.impl.sdf.SdfElementContext;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.apache.commons.lang3.mutable.MutableObject;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wires the signed distance field attachment into the jigsaw assembly
 * <p>
 * When the source piece's element is an {@link SdfPoolElement}, children may be placed
 * into the still unused space of the source piece's own bounding box, and the overlap
 * configured on the elements shortens the box tested for collisions along the
 * connecting jigsaw's facing.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement$Placer")
public abstract class JigsawPlacementPlacerMixin {
    /**
     * The placer's list of pieces placed so far, handed to SdfAttachSpace.ownFree when the
     * source's own free space is first computed.
     */
    @Shadow
    @Final
    private List<? super PoolElementStructurePiece> pieces;

    /**
     * Set at the head of every tryPlacingChildren call; null when the source element is not an
     * SdfPoolElement, which turns off all own-space handling for that call.
     */
    @Unique
    private @Nullable PoolElementStructurePiece wover$source;
    /**
     * Lazily computed own free space of the current source; cleared at the head of each call so a
     * previous source's space is never reused.
     */
    @Unique
    private @Nullable VoxelShape wover$sourceFree;

    /**
     * Runs before any child of the source is tried, so both fields describe the current source for
     * all the wrappers below.
     */
    @Inject(method = "tryPlacingChildren", at = @At("HEAD"))
    private void wover_begin(
            PoolElementStructurePiece source,
            MutableObject<VoxelShape> potentiallyFreeVoxels,
            int depthLimit,
            boolean inheritProjection,
            LevelHeightAccessor levelHeightAccessor,
            RandomState randomState,
            PoolAliasLookup handleAlias,
            LiquidSettings defaultPlacedLiquidSettings,
            CallbackInfo callbackInfo
    ) {
        wover$source = source.getElement() instanceof SdfPoolElement ? source : null;
        wover$sourceFree = null;
    }

    @Unique
    private @Nullable VoxelShape wover$sourceFree() {
        // Reads the field once into a local, so the null check and the later use see the same
        // piece.
        PoolElementStructurePiece source = wover$source;
        if (source == null) return null;
        // Computed only on first request within a call and then reused; if no collision test has
        // asked for it yet, wover_takeOwnBox leaves it null, and the first computation starts from
        // the pieces list as it stands then.
        if (wover$sourceFree == null) wover$sourceFree = SdfAttachSpace.ownFree(
                source.getBoundingBox(),
                pieces,
                source
        );
        return wover$sourceFree;
    }

    @WrapOperation(
            method = "tryPlacingChildren",
            at = @At(
                    value = "NEW",
                    target = "Lnet/minecraft/world/level/levelgen/structure/PoolElementStructurePiece;"
            )
    )
    private PoolElementStructurePiece wover_bindElement(
            StructureTemplateManager templateManager,
            StructurePoolElement element,
            BlockPos position,
            int groundLevelDelta,
            Rotation rotation,
            BoundingBox sliceBoundingBox,
            LiquidSettings defaultPlacedLiquidSettings,
            Operation<PoolElementStructurePiece> original
    ) {
        // The bound element, not the original one, is passed on, so the new piece carries whatever
        // SdfElementContext.bind returns for this position and rotation.
        StructurePoolElement placed = SdfElementContext.bind(element, position, rotation);

        int delta = groundLevelDelta;
        // A non-rigid SDF element supplies its own ground level delta in place of the placer's;
        // rigid SDF elements and all other elements keep the value the placer computed.
        if (placed instanceof SdfPoolElement sdf) {
            if (sdf.getProjection() != StructureTemplatePool.Projection.RIGID) delta = sdf.getGroundLevelDelta();
        }

        return original.call(
                templateManager, placed, position, delta, rotation, sliceBoundingBox,
                defaultPlacedLiquidSettings
        );
    }

    /**
     * Ordinal 1 targets the second getShuffledJigsawBlocks call in tryPlacingChildren, and the
     * captured local is the first JigsawBlockInfo in scope, the parent jigsaw being connected.
     */
    @WrapOperation(
            method = "tryPlacingChildren",
            at = @At(
                    value = "INVOKE",
                    ordinal = 1,
                    target = "Lnet/minecraft/world/level/levelgen/structure/pools/StructurePoolElement;getShuffledJigsawBlocks(Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplateManager;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Rotation;Lnet/minecraft/util/RandomSource;)Ljava/util/List;"
            )
    )
    private List<StructureTemplate.JigsawBlockInfo> wover_placement(
            StructurePoolElement element,
            StructureTemplateManager structureTemplateManager,
            BlockPos pos,
            Rotation rotation,
            RandomSource random,
            Operation<List<StructureTemplate.JigsawBlockInfo>> original,
            @Local(type = StructureTemplate.JigsawBlockInfo.class, ordinal = 0) StructureTemplate.JigsawBlockInfo parentJigsawBlock
    ) {
        // With no current context nothing is recorded; otherwise the placement is recorded before
        // the original lookup runs, and the jigsaw list is returned unchanged either way.
        SdfElementContext context = SdfElementContext.current();
        if (context != null) context.placement(
                parentJigsawBlock.pos(),
                JigsawBlock.getFrontFacing(parentJigsawBlock.state())
        );
        return original.call(element, structureTemplateManager, pos, rotation, random);
    }

    /**
     * For an SDF source the placer always takes its branch for targets outside the source box;
     * space inside the box is instead offered through wover_freeOrOwnBox.
     */
    @WrapOperation(
            method = "tryPlacingChildren",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/structure/BoundingBox;isInside(Lnet/minecraft/core/Vec3i;)Z"
            )
    )
    private boolean wover_attachOutwards(
            BoundingBox boundingBox,
            Vec3i pos,
            Operation<Boolean> original,
            @Local(type = StructurePoolElement.class, ordinal = 0) StructurePoolElement sourceElement
    ) {
        // Connections of an SDF source element are never treated as lying inside its box
        return sourceElement instanceof SdfPoolElement ? false : original.call(boundingBox, pos);
    }

    /**
     * Captures the source element, the candidate element and the candidate's jigsaw block so the
     * box can be trimmed toward the connection.
     */
    @WrapOperation(
            method = "tryPlacingChildren",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/AABB;deflate(D)Lnet/minecraft/world/phys/AABB;"
            )
    )
    private AABB wover_overlap(
            AABB boundingBox,
            double amount,
            Operation<AABB> original,
            @Local(type = StructurePoolElement.class, ordinal = 0) StructurePoolElement sourceElement,
            @Local(type = StructurePoolElement.class, ordinal = 1) StructurePoolElement newElement,
            @Local(type = StructureTemplate.JigsawBlockInfo.class, ordinal = 1) StructureTemplate.JigsawBlockInfo newJigsawBlock
    ) {
        // The vanilla deflate is applied first, and the trim works on its result.
        AABB result = original.call(boundingBox, amount);
        // The larger of the two overlaps wins, and a non-SDF element counts as 0; when both are 0
        // the deflated box is returned untouched.
        int overlap = Math.max(
                sourceElement instanceof SdfPoolElement sdf ? sdf.overlap() : 0,
                newElement instanceof SdfPoolElement sdf ? sdf.overlap() : 0
        );
        if (overlap == 0) return result;

        // The candidate jigsaw's facing picks the axis whose extent limits the trim.
        Direction direction = JigsawBlock.getFrontFacing(newJigsawBlock.state());
        double length = switch (direction.getAxis()) {
            case X -> result.getXsize();
            case Y -> result.getYsize();
            case Z -> result.getZsize();
        };
        // The shift is clamped to between 0 and the extent minus 0.5, so the box keeps at least
        // half a block; for example, overlap 3 on a box 2 long gives shift 1.5, and a negative
        // overlap gives 0.
        double shift = Math.max(0.0, Math.min(overlap, length - 0.5));
        // Only the face the jigsaw points to moves inward; for example, facing NORTH with minZ 0,
        // maxZ 10 and shift 2 gives minZ 2, maxZ 10.
        return switch (direction) {
            case NORTH -> new AABB(result.minX, result.minY, result.minZ + shift, result.maxX, result.maxY, result.maxZ);
            case SOUTH -> new AABB(result.minX, result.minY, result.minZ, result.maxX, result.maxY, result.maxZ - shift);
            case WEST -> new AABB(result.minX + shift, result.minY, result.minZ, result.maxX, result.maxY, result.maxZ);
            case EAST -> new AABB(result.minX, result.minY, result.minZ, result.maxX - shift, result.maxY, result.maxZ);
            case DOWN -> new AABB(result.minX, result.minY + shift, result.minZ, result.maxX, result.maxY, result.maxZ);
            case UP -> new AABB(result.minX, result.minY, result.minZ, result.maxX, result.maxY - shift, result.maxZ);
        };
    }

    @WrapOperation(
            method = "tryPlacingChildren",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/shapes/Shapes;joinIsNotEmpty(Lnet/minecraft/world/phys/shapes/VoxelShape;Lnet/minecraft/world/phys/shapes/VoxelShape;Lnet/minecraft/world/phys/shapes/BooleanOp;)Z"
            )
    )
    private boolean wover_freeOrOwnBox(VoxelShape free, VoxelShape box, BooleanOp op, Operation<Boolean> original) {
        // A false original result is returned at once, so the own free space is computed only when
        // the box would otherwise be rejected.
        if (!original.call(free, box, op)) return false;
        VoxelShape own = wover$sourceFree();
        // A true result becomes false only when SdfAttachSpace.fits accepts the box against the
        // placer's free shape and the source's own free space; without an SDF source the original
        // result stands.
        return own == null || !SdfAttachSpace.fits(free, own, box);
    }

    @WrapOperation(
            method = "tryPlacingChildren",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/phys/shapes/Shapes;joinUnoptimized(Lnet/minecraft/world/phys/shapes/VoxelShape;Lnet/minecraft/world/phys/shapes/VoxelShape;Lnet/minecraft/world/phys/shapes/BooleanOp;)Lnet/minecraft/world/phys/shapes/VoxelShape;"
            )
    )
    private VoxelShape wover_takeOwnBox(VoxelShape free, VoxelShape box, BooleanOp op, Operation<VoxelShape> original) {
        // Every new occupied box shrinks the source's own free space as well, so successive
        // connections do not claim the same space twice.
        if (wover$source != null && wover$sourceFree != null) {
            // The shrunk shape returned by SdfAttachSpace.take replaces the cache for the rest of
            // this call.
            wover$sourceFree = SdfAttachSpace.take(wover$sourceFree, box);
        }
        // The placer's own free shape is still updated by the original join after the own space
        // has been shrunk.
        return original.call(free, box, op);
    }
}
