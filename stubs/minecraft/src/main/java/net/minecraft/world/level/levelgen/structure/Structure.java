// Stand-in for Minecraft (not served from Maven Central): a structure: where it may start in a chunk, and the pieces it places.
// The placement over the world (structure sets, chunk status) is not rebuilt; generate(...) runs one start.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    /** A structure written with its {@code type} from the structure type registry. */
    public static final Codec<Structure> DIRECT_CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.STRUCTURE_TYPE.byNameCodec()
            .<Structure>dispatch("type", Structure::type, StructureType::codec));

    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** The settings every structure has; the biomes are kept as written, the stand-in has no biome registry. */
    public record StructureSettings(Optional<String> biomes, String step, String terrainAdaptation) {
        public static final MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("biomes").forGetter(StructureSettings::biomes),
                Codec.STRING.optionalFieldOf("step", "surface_structures").forGetter(StructureSettings::step),
                Codec.STRING.optionalFieldOf("terrain_adaptation", "none").forGetter(StructureSettings::terrainAdaptation)
        ).apply(i, StructureSettings::new));
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(s -> s.settings);
    }

    /** What a start is found with: the registries, the generator, the chunk and a random seeded for it. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, RandomState randomState,
                                    StructureTemplateManager structureTemplateManager, RandomSource random, long seed,
                                    ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        public GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, RandomState randomState,
                                 StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
                                 LevelHeightAccessor heightAccessor) {
            this(registryAccess, chunkGenerator, randomState, structureTemplateManager,
                    RandomSource.create(seed ^ chunkPos.pack()), seed, chunkPos, heightAccessor);
        }
    }

    /** Where a start stands and how it adds its pieces. */
    public record GenerationStub(BlockPos position, Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> generator) {
        public GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
            this(position, Either.left(generator));
        }

        public StructurePiecesBuilder getPiecesBuilder() {
            return generator.map(consumer -> {
                StructurePiecesBuilder builder = new StructurePiecesBuilder();
                consumer.accept(builder);
                return builder;
            }, builder -> builder);
        }
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** The start of this structure in the context's chunk; {@link StructureStart#INVALID_START} when it does not start there. */
    public StructureStart generate(GenerationContext context) {
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        StructureStart start = new StructureStart(this, context.chunkPos(), 0, stub.get().getPiecesBuilder().build());
        return start.isValid() ? start : StructureStart.INVALID_START;
    }
}
