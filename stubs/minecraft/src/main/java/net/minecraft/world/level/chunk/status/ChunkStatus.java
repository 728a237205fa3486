// Stand-in for Minecraft (not served from Maven Central): how far a chunk is generated; the stand-in's chunks are always full.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references", 2);
    public static final ChunkStatus FULL = new ChunkStatus("full", 4);

    private final String name;

    private ChunkStatus(String name, int index) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
