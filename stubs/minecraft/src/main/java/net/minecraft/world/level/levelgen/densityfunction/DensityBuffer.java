// Stand-in for Minecraft (not served from Maven Central): densities of a volume.
package net.minecraft.world.level.levelgen.densityfunction;

public class DensityBuffer {
    protected final float[] values;

    public DensityBuffer(int size) {
        this.values = new float[size];
    }

    public float get(int index) {
        return values[index];
    }

    public void addTo(int index, float value) {
        values[index] += value;
    }
}
