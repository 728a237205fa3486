// Stand-in for Minecraft (not served from Maven Central): a 16-block column of a level, read through the level it belongs to.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelReader level;

    protected ChunkAccess(ChunkPos chunkPos, LevelReader level) {
        this.chunkPos = chunkPos;
        this.level = level;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    /** The heightmap height at a column of this chunk; x and z may be chunk-local or world coordinates. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, chunkPos.getMinBlockX() + (x & 15), chunkPos.getMinBlockZ() + (z & 15));
    }

    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(level, chunkPos.getMinBlockX(), getSectionYFromSectionIndex(i) << 4, chunkPos.getMinBlockZ());
        }
        return sections;
    }

    public int getSectionYFromSectionIndex(int index) {
        return getMinSectionY() + index;
    }

    // ---- structures: the starts that begin in this chunk, and the chunks of the starts that reach into it ----

    private final java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> structureStarts =
            new java.util.LinkedHashMap<>();
    private final java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> structuresReferences =
            new java.util.LinkedHashMap<>();

    public java.util.Map<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> getAllReferences() {
        return java.util.Collections.unmodifiableMap(structuresReferences);
    }

    public net.minecraft.world.level.levelgen.structure.StructureStart getStartForStructure(net.minecraft.world.level.levelgen.structure.Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(net.minecraft.world.level.levelgen.structure.Structure structure,
                                     net.minecraft.world.level.levelgen.structure.StructureStart start) {
        structureStarts.put(structure, start);
    }

    /** Records that the start of the structure in the chunk {@code startChunk} (packed) reaches into this chunk. */
    public void addReferenceForStructure(net.minecraft.world.level.levelgen.structure.Structure structure, long startChunk) {
        structuresReferences.computeIfAbsent(structure, s -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet()).add(startChunk);
    }
}
