// Stand-in for Minecraft (not served from Maven Central): a 16x16 column position.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public record ChunkPos(int x, int z) {
    public static final ChunkPos ZERO = new ChunkPos(0, 0);

    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public static long pack(BlockPos pos) {
        return pack(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public long pack() {
        return pack(x, z);
    }

    public static int getX(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    public int getMaxBlockX() {
        return (x << 4) + 15;
    }

    public int getMaxBlockZ() {
        return (z << 4) + 15;
    }

    public int getMiddleBlockX() {
        return (x << 4) + 7;
    }

    public int getMiddleBlockZ() {
        return (z << 4) + 7;
    }

    public BlockPos getMiddleBlockPosition(int y) {
        return new BlockPos(getMiddleBlockX(), y, getMiddleBlockZ());
    }

    public int getChessboardDistance(int cx, int cz) {
        return Math.max(Math.abs(x - cx), Math.abs(z - cz));
    }

    /** Every chunk in the square between the two corners, corners included. */
    public static Stream<ChunkPos> rangeClosed(ChunkPos a, ChunkPos b) {
        // Builds the whole list at once, ascending with z varying fastest, whichever corner comes
        // first; Minecraft's stream is lazy, steps x fastest and walks from the first corner
        // towards the second.
        List<ChunkPos> out = new ArrayList<>();
        for (int cx = Math.min(a.x, b.x); cx <= Math.max(a.x, b.x); cx++) {
            for (int cz = Math.min(a.z, b.z); cz <= Math.max(a.z, b.z); cz++) out.add(new ChunkPos(cx, cz));
        }
        return out.stream();
    }

    public static Stream<ChunkPos> rangeClosed(ChunkPos center, int radius) {
        return rangeClosed(new ChunkPos(center.x - radius, center.z - radius), new ChunkPos(center.x + radius, center.z + radius));
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
