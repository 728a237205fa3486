// Stand-in for Minecraft (not served from Maven Central): a noise field over the world.
package net.minecraft.world.level.levelgen.synth;

public interface Noise {
    double get(double x, double y, double z);
}
