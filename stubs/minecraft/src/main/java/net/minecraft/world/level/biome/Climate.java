// Stand-in for Minecraft (not served from Maven Central): the climate noise of biome placement; only its sampler is named.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    /** Samples the climate at a position; the stand-in generates no biomes by climate. */
    public interface Sampler {
    }
}
