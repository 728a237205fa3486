// Stand-in for Minecraft (not served from Maven Central): the jigsaw assembly, plainly: the start element is placed, then each
// placed piece, breadth first up to the size, offers its jigsaws; for each, the first element of the target pool (weighted,
// shuffled; the fallback pool once the size is reached) and rotation with a jigsaw that faces it and whose box fits the free
// space is joined. Children are placed by their jigsaw alone (rigid): no terrain matching, junctions or expansion hack.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.apache.commons.lang3.mutable.MutableObject;

public final class JigsawPlacement {
    private JigsawPlacement() {
    }

    /**
     * Places an element of the start pool at {@code startPos}; the stub's generator assembles its children, {@code maxDepth}
     * steps deep, within {@code maxDistanceFromCenter} of the start. Empty when the start pool has no element.
     */
    public static Optional<Structure.GenerationStub> addPieces(Structure.GenerationContext context, Holder<StructureTemplatePool> startPool,
                                                               int maxDepth, BlockPos startPos, int maxDistanceFromCenter,
                                                               PoolAliasLookup aliasLookup) {
        RandomSource random = context.random();
        StructureTemplateManager templates = context.structureTemplateManager();
        List<StructurePoolElement> starts = shuffled(startPool.value(), random);
        if (starts.isEmpty()) return Optional.empty();
        StructurePoolElement element = starts.getFirst();
        Rotation rotation = Rotation.values()[random.nextInt(Rotation.values().length)];
        BoundingBox box = element.getBoundingBox(templates, startPos, rotation);
        PoolElementStructurePiece start = new PoolElementStructurePiece(templates, element, startPos, element.getGroundLevelDelta(), rotation,
                box, LiquidSettings.APPLY_WATERLOGGING);
        return Optional.of(new Structure.GenerationStub(startPos, builder -> {
            List<PoolElementStructurePiece> pieces = new ArrayList<>();
            pieces.add(start);
            if (maxDepth > 0) {
                LevelHeightAccessor height = context.heightAccessor();
                AABB area = new AABB(startPos.getX() - maxDistanceFromCenter, Math.max(startPos.getY() - maxDistanceFromCenter, height.getMinY()),
                        startPos.getZ() - maxDistanceFromCenter, startPos.getX() + maxDistanceFromCenter + 1,
                        Math.min(startPos.getY() + maxDistanceFromCenter + 1, height.getMaxY() + 1), startPos.getZ() + maxDistanceFromCenter + 1);
                MutableObject<VoxelShape> free = new MutableObject<>(Shapes.join(Shapes.create(area), Shapes.create(AABB.of(box)), BooleanOp.ONLY_FIRST));
                Placer placer = new Placer(context.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL), maxDepth, templates, pieces, random);
                placer.placing.addLast(new PieceState(start, free, 0));
                while (!placer.placing.isEmpty()) {
                    PieceState state = placer.placing.removeFirst();
                    placer.tryPlacingChildren(state.piece(), state.free(), state.depth(), false, height, context.randomState(), aliasLookup,
                            LiquidSettings.APPLY_WATERLOGGING);
                }
            }
            pieces.forEach(builder::addPiece);
        }));
    }

    /** The pool's elements, each as often as its weight, in random order. */
    private static List<StructurePoolElement> shuffled(StructureTemplatePool pool, RandomSource random) {
        List<StructurePoolElement> out = new ArrayList<>();
        for (Pair<StructurePoolElement, Integer> weighted : pool.getTemplates()) {
            for (int i = 0; i < weighted.getSecond(); i++) out.add(weighted.getFirst());
        }
        Util.shuffle(out, random);
        return out;
    }

    /** A placed piece waiting to offer its jigsaws, the free space its children take from, and its depth. */
    record PieceState(PoolElementStructurePiece piece, MutableObject<VoxelShape> free, int depth) {
    }

    static final class Placer {
        private final Registry<StructureTemplatePool> pools;
        private final int maxDepth;
        private final StructureTemplateManager structureTemplateManager;
        private final List<? super PoolElementStructurePiece> pieces;
        private final RandomSource random;
        final Deque<PieceState> placing = new ArrayDeque<>();

        Placer(Registry<StructureTemplatePool> pools, int maxDepth, StructureTemplateManager structureTemplateManager,
               List<? super PoolElementStructurePiece> pieces, RandomSource random) {
            this.pools = pools;
            this.maxDepth = maxDepth;
            this.structureTemplateManager = structureTemplateManager;
            this.pieces = pieces;
            this.random = random;
        }

        /**
         * Joins a child to each jigsaw of the source piece that can take one. A child in front of a jigsaw inside the source's box
         * takes its space from that box (shared by the source's children), any other from the assembly's free space.
         */
        void tryPlacingChildren(PoolElementStructurePiece source, MutableObject<VoxelShape> contextFree, int depth, boolean inheritProjection,
                                LevelHeightAccessor levelHeightAccessor, RandomState randomState, PoolAliasLookup aliasLookup,
                                LiquidSettings liquidSettings) {
            StructurePoolElement sourceElement = source.getElement();
            BoundingBox sourceBox = source.getBoundingBox();
            MutableObject<VoxelShape> sourceFree = new MutableObject<>();
            jigsaws:
            for (StructureTemplate.JigsawBlockInfo jigsaw : sourceElement.getShuffledJigsawBlocks(structureTemplateManager, source.getPosition(),
                    source.getRotation(), random)) {
                BlockPos target = jigsaw.pos().relative(JigsawBlock.getFrontFacing(jigsaw.state()));
                Optional<StructureTemplatePool> pool = pools.getOptional(aliasLookup.lookup(jigsaw.pool()));
                if (pool.isEmpty()) continue;
                MutableObject<VoxelShape> free = contextFree;
                if (sourceBox.isInside(target)) {
                    free = sourceFree;
                    if (sourceFree.getValue() == null) sourceFree.setValue(Shapes.create(AABB.of(sourceBox)));
                }
                List<StructurePoolElement> candidates = new ArrayList<>();
                if (depth < maxDepth) candidates.addAll(shuffled(pool.get(), random));
                if (pool.get().getFallback().isBound()) candidates.addAll(shuffled(pool.get().getFallback().value(), random));
                List<Rotation> rotations = new ArrayList<>(List.of(Rotation.values()));
                for (StructurePoolElement element : candidates) {
                    Util.shuffle(rotations, random);
                    for (Rotation rotation : rotations) {
                        for (StructureTemplate.JigsawBlockInfo childJigsaw : element.getShuffledJigsawBlocks(structureTemplateManager, BlockPos.ZERO,
                                rotation, random)) {
                            if (!canAttach(jigsaw, childJigsaw)) continue;
                            BlockPos position = target.subtract(childJigsaw.pos());
                            BoundingBox box = element.getBoundingBox(structureTemplateManager, position, rotation);
                            // a box is kept when it lies in the free space; a quarter block of slack lets neighbours touch
                            if (Shapes.joinIsNotEmpty(free.getValue(), Shapes.create(AABB.of(box).deflate(0.25)), BooleanOp.ONLY_SECOND)) continue;
                            free.setValue(Shapes.joinUnoptimized(free.getValue(), Shapes.create(AABB.of(box)), BooleanOp.ONLY_FIRST));
                            PoolElementStructurePiece child = new PoolElementStructurePiece(structureTemplateManager, element, position,
                                    element.getGroundLevelDelta(), rotation, box, liquidSettings);
                            pieces.add(child);
                            if (depth + 1 <= maxDepth) placing.addLast(new PieceState(child, free, depth + 1));
                            continue jigsaws;
                        }
                    }
                }
            }
        }

        /** Whether the child's jigsaw faces the parent's and bears the name the parent targets; an aligned vertical pair keeps its top. */
        private static boolean canAttach(StructureTemplate.JigsawBlockInfo parent, StructureTemplate.JigsawBlockInfo child) {
            FrontAndTop p = parent.state().getValue(JigsawBlock.ORIENTATION), c = child.state().getValue(JigsawBlock.ORIENTATION);
            Direction front = p.front();
            return front == c.front().getOpposite() && parent.target().equals(child.name())
                    && (front.getAxis().isHorizontal() || parent.jointType() == JigsawBlockEntity.JointType.ROLLABLE || p.top() == c.top());
        }
    }
}
