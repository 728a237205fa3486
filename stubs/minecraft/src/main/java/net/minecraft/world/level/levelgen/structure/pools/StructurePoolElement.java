// Stand-in for Minecraft (not served from Maven Central): an element of a jigsaw pool: its jigsaws, its box and what it places.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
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
 * An abstract jigsaw pool element. Subclasses supply its shuffled jigsaws, its rotated bounding
 * box, its placement and its type, and the base class keeps only the projection, which its codec
 * writes as the projection field.
 */
public abstract class StructurePoolElement {
    /** An element written with its {@code element_type} from the pool element type registry. */
    public static final Codec<StructurePoolElement> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.STRUCTURE_POOL_ELEMENT.byNameCodec()
            .dispatch("element_type", StructurePoolElement::getType, StructurePoolElementType::codec));

    /**
     * The projection is final in this stub and fixed when the element is built, where Minecraft
     * can set it afterwards.
     */
    private final StructureTemplatePool.Projection projection;

    protected static <E extends StructurePoolElement> RecordCodecBuilder<E, StructureTemplatePool.Projection> projectionCodec() {
        return StructureTemplatePool.Projection.CODEC.fieldOf("projection").forGetter(StructurePoolElement::getProjection);
    }

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    public abstract List<StructureTemplate.JigsawBlockInfo> getShuffledJigsawBlocks(StructureTemplateManager templateManager, BlockPos position,
                                                                                   Rotation rotation, RandomSource random);

    public abstract BoundingBox getBoundingBox(StructureTemplateManager templateManager, BlockPos position, Rotation rotation);

    public abstract boolean place(StructureTemplateManager templateManager, WorldGenLevel level, StructureManager structureManager,
                                  ChunkGenerator generator, BlockPos position, BlockPos referencePos, Rotation rotation, BoundingBox chunkBB,
                                  RandomSource random, LiquidSettings liquidSettings, boolean keepJigsaws);

    public abstract StructurePoolElementType<?> getType();

    public StructureTemplatePool.Projection getProjection() {
        return projection;
    }

    public int getGroundLevelDelta() {
        return 1;
    }
}
