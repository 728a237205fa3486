// Stand-in for Minecraft (not served from Maven Central): a pool element made of several elements placed together.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A pool element that places several elements at the same position and rotation; its box encloses
 * all of theirs, and only the first element's jigsaws are offered.
 */
public class ListPoolElement extends StructurePoolElement {
    private final List<StructurePoolElement> elements;

    public ListPoolElement(List<StructurePoolElement> elements, StructureTemplatePool.Projection projection) {
        super(projection);
        // Unlike Minecraft, this stub accepts an empty list and does not pass the projection on to
        // the inner elements.
        this.elements = List.copyOf(elements);
    }

    public List<StructurePoolElement> getElements() {
        return elements;
    }

    @Override
    public List<StructureTemplate.JigsawBlockInfo> getShuffledJigsawBlocks(StructureTemplateManager templateManager, BlockPos position,
                                                                          Rotation rotation, RandomSource random) {
        return elements.isEmpty() ? new ArrayList<>() : elements.getFirst().getShuffledJigsawBlocks(templateManager, position, rotation, random);
    }

    @Override
    public BoundingBox getBoundingBox(StructureTemplateManager templateManager, BlockPos position, Rotation rotation) {
        return BoundingBox.encapsulatingBoxes(elements.stream().map(e -> e.getBoundingBox(templateManager, position, rotation))::iterator)
                .orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox for ListPoolElement"));
    }

    @Override
    public boolean place(StructureTemplateManager templateManager, WorldGenLevel level, StructureManager structureManager,
                         ChunkGenerator generator, BlockPos position, BlockPos referencePos, Rotation rotation, BoundingBox chunkBB,
                         RandomSource random, LiquidSettings liquidSettings, boolean keepJigsaws) {
        for (StructurePoolElement e : elements) {
            if (!e.place(templateManager, level, structureManager, generator, position, referencePos, rotation, chunkBB, random,
                    liquidSettings, keepJigsaws)) return false;
        }
        return true;
    }

    @Override
    public StructurePoolElementType<?> getType() {
        // This stub throws here, where Minecraft returns the list element type.
        throw new UnsupportedOperationException("The stand-in registers no list element type");
    }
}
