// Stand-in for Minecraft (not served from Maven Central): one piece of a structure: its box, its saved form, and what it writes.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox boundingBox;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.getIntOr("GD", 0), BoundingBox.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, tag.get("BB"))
                .result().orElseThrow(() -> new IllegalArgumentException("Invalid boundingbox")));
    }

    /** {"id": piece type, "BB": box, "GD": depth} and the piece's own data. */
    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        Identifier id = BuiltInRegistries.STRUCTURE_PIECE.getKey(type);
        tag.putString("id", String.valueOf(id));
        tag.put("BB", BoundingBox.CODEC.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, boundingBox).getOrThrow());
        tag.putInt("GD", genDepth);
        // Minecraft also writes the piece's orientation as "O"; this stub keeps no orientation, so
        // the tag has none.
        addAdditionalSaveData(context, tag);
        return tag;
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    /** Writes the part of the piece inside {@code chunkBox}. */
    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                     RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos referencePos);

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void move(int dx, int dy, int dz) {
        boundingBox = boundingBox.moved(dx, dy, dz);
    }
}
