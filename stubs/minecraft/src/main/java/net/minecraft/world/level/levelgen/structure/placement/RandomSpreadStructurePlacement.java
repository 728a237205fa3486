// Stand-in for Minecraft (not served from Maven Central): one start in each square of spacing chunks, kept separation chunks apart.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    public static final MapCodec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.<RandomSpreadStructurePlacement>mapCodec(i -> i.group(
            Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
            Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
            Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt").forGetter(StructurePlacement::salt)
    ).apply(i, RandomSpreadStructurePlacement::new)).validate(p -> p.spacing <= p.separation
            ? DataResult.error(() -> "Spacing has to be larger than separation") : DataResult.success(p));

    private final int spacing;
    private final int separation;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        super(salt);
        this.spacing = spacing;
        this.separation = separation;
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    /** The chunk of the square holding {@code (chunkX, chunkZ)} where a start may stand: seeded by the world, the square and the salt. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int cx = Math.floorDiv(chunkX, spacing);
        int cz = Math.floorDiv(chunkZ, spacing);
        RandomSource random = RandomSource.create(seed ^ cx * 0x9E3779B97F4A7C15L ^ cz * 0xC2B2AE3D27D4EB4FL ^ salt);
        int range = spacing - separation;
        return new ChunkPos(cx * spacing + random.nextInt(range), cz * spacing + random.nextInt(range));
    }
}
