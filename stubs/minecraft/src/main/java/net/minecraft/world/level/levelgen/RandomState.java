// Stand-in for Minecraft (not served from Maven Central): the seeded noises of a world's generator; the stand-in generator needs none, so it keeps only the seed.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }
}
