// Stand-in for Minecraft (not served from Maven Central): the noise generator of the game. The noise is not rebuilt: it is named by the code that reads its settings, and answers
// heights like the plain generator it extends.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;
    public final Supplier<Aquifer.FluidPicker> globalFluidPicker;

    public NoiseBasedChunkGenerator(Holder<NoiseGeneratorSettings> settings, List<BlockState> layers) {
        super(settings.value().noiseSettings().minY(), layers);
        this.settings = settings;
        this.globalFluidPicker = () -> (x, y, z) -> null;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }
}
