// Stand-in for Minecraft (not served from Maven Central): the seeded noises of a world's generator; the stand-in generator needs none, so it keeps only the seed.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    /** The noise of the key, seeded from the world's seed and the key: an octave from 1/8 block up to 1/2 block. */
    public net.minecraft.world.level.levelgen.synth.NormalNoise getOrCreateNoise(net.minecraft.resources.ResourceKey<?> key) {
        return net.minecraft.world.level.levelgen.synth.NormalNoise.create(seed ^ key.identifier().hashCode(),
                new net.minecraft.world.level.levelgen.synth.NormalNoise.NoiseParameters(-3, java.util.List.of(1.0, 1.0, 1.0)));
    }
}
