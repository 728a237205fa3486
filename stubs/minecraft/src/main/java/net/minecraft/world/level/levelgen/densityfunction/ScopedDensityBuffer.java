// Stand-in for Minecraft (not served from Maven Central): a density buffer lent for one batch.
package net.minecraft.world.level.levelgen.densityfunction;

public class ScopedDensityBuffer extends DensityBuffer implements AutoCloseable {
    public ScopedDensityBuffer(int size) {
        super(size);
    }

    @Override
    public void close() {
    }
}
