// Stand-in for Minecraft (not served from Maven Central): a box of blocks sampled in one batch, indexed x fastest, then z, then y.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

public record DensityVolume(int sizeX, int sizeY, int sizeZ, int minX, int minY, int minZ) {
    public int blockX(int x) {
        return minX + x;
    }

    public int blockY(int y) {
        return minY + y;
    }

    public int blockZ(int z) {
        return minZ + z;
    }

    public int size() {
        return sizeX * sizeY * sizeZ;
    }

    public int indexUnchecked(int x, int y, int z) {
        return (y * sizeZ + z) * sizeX + x;
    }

    public boolean intersects(BoundingBox box) {
        return box.intersects(new BoundingBox(minX, minY, minZ, minX + sizeX - 1, minY + sizeY - 1, minZ + sizeZ - 1));
    }
}
