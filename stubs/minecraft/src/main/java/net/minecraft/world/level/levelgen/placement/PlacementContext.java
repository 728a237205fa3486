// Stand-in for Minecraft (not served from Maven Central): what a placement step sees, the level the feature is placed in.
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class PlacementContext {
    private final WorldGenLevel level;

    public PlacementContext(WorldGenLevel level) {
        this.level = level;
    }

    public WorldGenLevel getLevel() {
        return level;
    }

    // ---- the generator and the feature being placed ----

    private ChunkGenerator generator;
    private Optional<PlacedFeature> topFeature = Optional.empty();

    public PlacementContext(WorldGenLevel level, ChunkGenerator generator, Optional<PlacedFeature> topFeature) {
        this(level);
        this.generator = generator;
        this.topFeature = topFeature;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    /** The placed feature whose steps run, when it is placed with a biome check. */
    public Optional<PlacedFeature> topFeature() {
        return topFeature;
    }

    public int getMinY() {
        return level.getMinY();
    }
}
