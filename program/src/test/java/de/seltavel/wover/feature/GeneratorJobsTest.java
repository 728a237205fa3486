/*
 * Checks the world generator module end to end on the StructureRun server: the suggested default
 * preset, the wover chunk generators and the nether and end biome sources, and a restart on a
 * changed data pack. It also runs the preview export command and reads back the PNG it writes. The
 * restart reuses the first server's world folder, so it shows what a saved world keeps when its
 * pack loses entries.
 */
package de.seltavel.wover.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.seltavel.wover.biome.impl.data.BiomeDataRegistryImpl;
import de.seltavel.wover.generator.api.preset.WorldPresets;
import de.seltavel.wover.generator.impl.biomesource.WoverBiomeDataImpl;
import de.seltavel.wover.generator.impl.biomesource.nether.WoverNetherBiomeSource;
import de.seltavel.wover.generator.impl.chunkgenerator.WoverChunkGeneratorImpl;
import de.seltavel.wover.preset.api.WorldPresetManager;
import de.seltavel.wover.structure.StructureRun;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** The world generator module: its suggested preset, biome sources and chunk generator, and the preview export command. */
class GeneratorJobsTest {
    @Test
    void aFreshWorldTakesTheSuggestedWoverWorldAndKeepsIt() throws Exception {
        MinecraftServer server = StructureRun.server();
        assertEquals(WorldPresets.WOVER_WORLD, WorldPresetManager.getDefault());
        // A fresh world built from the suggested preset must use the wover chunk generator in the
        // overworld and in the nether.
        assertInstanceOf(WoverChunkGeneratorImpl.class, server.overworld().getChunkSource().getGenerator());
        var nether = assertInstanceOf(WoverChunkGeneratorImpl.class, server.getLevel(Level.NETHER).getChunkSource().getGenerator());
        BiomeSource biomes = assertInstanceOf(WoverNetherBiomeSource.class, nether.getBiomeSource());
        // areas of 2 chunks (8 cells): the same biome across an area, both biomes over a row of areas
        assertSame(biomes.getNoiseBiome(0, 0, 0).value(), biomes.getNoiseBiome(7, 30, 7).value());
        // Stepping a * 8 cells over 16 areas along x must meet exactly two distinct biomes.
        assertEquals(2, java.util.stream.IntStream.range(0, 16).mapToObj(a -> biomes.getNoiseBiome(a * 8, 0, 0).value()).distinct().count());
        assertTrue(server.getLevel(Level.END).getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(-99, 0, 5)
                .is(Identifier.parse("example:void_highlands")));
        // The biome data entry for ember_wastes must be the shared WoverBiomeDataImpl.INSTANCE
        // object itself.
        assertSame(WoverBiomeDataImpl.INSTANCE, StructureRun.get(BiomeDataRegistryImpl.BIOME_DATA_REGISTRY, "example:ember_wastes"));

        // started again, after a mod suggested another preset, on the pack without the nether biome cinder_fields (nor the
        // preset naming it): the world keeps the dimensions it was made with, all but the nether, which no longer reads
        WorldPresetManager.suggestDefault(ResourceKey.create(Registries.WORLD_PRESET, Identifier.parse("example:flat_plains")), 3000);
        // The example pack is copied to a temporary folder so that files can be deleted without
        // touching the source; Files.walk lists each folder before the files inside it, so folders
        // exist before files are copied into them.
        Path source = Path.of("../example/datapack"), pack = Files.createTempDirectory("wover-lost-biome").resolve("datapack");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.toList()) Files.copy(file, pack.resolve(source.relativize(file).toString()));
        }
        Files.delete(pack.resolve("data/example/worldgen/biome/cinder_fields.json"));
        Files.delete(pack.resolve("data/wover/worldgen/world_preset/wover_world.json"));
        // The second server opens the first server's world folder, so it loads the dimensions that
        // world was saved with.
        MinecraftServer again = new MinecraftServer(server.getWorldPath(LevelResource.ROOT), List.of(pack));
        again.startServer();
        // Only the overworld and the end are left, because the nether named the deleted biome.
        assertEquals(Set.of(Identifier.parse("overworld"), Identifier.parse("the_end")), again.registryAccess().lookupOrThrow(Registries.LEVEL_STEM).keySet());
        assertInstanceOf(WoverChunkGeneratorImpl.class, again.overworld().getChunkSource().getGenerator());
        // The second server is stopped so it does not stay running after the test.
        again.stopServer();
    }

    @Test
    void previewExportWritesTheTopBlocksOfTheChunks() throws Exception {
        MinecraftServer server = StructureRun.server();
        // Sand at (3, 70, 5) and stone at (3, 10, 6) should be the top blocks of their columns in
        // chunk (0, 0).
        server.overworld().setBlock(new BlockPos(3, 70, 5), Blocks.SAND.defaultBlockState(), 2);
        server.overworld().setBlock(new BlockPos(3, 10, 6), Blocks.STONE.defaultBlockState(), 2);
        // The argument 1 gives 9, a 3-by-3 square of chunks around the origin, which matches the
        // image width of 48 = 3 × 16.
        assertEquals(9, server.runCommand("wover preview_export 1"));

        Path file = server.getWorldPath(LevelResource.ROOT).resolve("wover/preview/0_0.png");
        BufferedImage image = ImageIO.read(file.toFile());
        assertEquals(48, image.getWidth());
        // Chunk (0, 0) is the middle one of the three chunks, so block (3, 5) lands at pixel (16 +
        // 3, 16 + 5); the mask 0xFFFFFF drops the alpha byte before comparing to the map colour.
        assertEquals(Blocks.SAND.defaultMapColor().col, image.getRGB(16 + 3, 16 + 5) & 0xFFFFFF);
        assertEquals(Blocks.STONE.defaultMapColor().col, image.getRGB(16 + 3, 16 + 6) & 0xFFFFFF);
        assertNotEquals(image.getRGB(16 + 3, 16 + 5), image.getRGB(16 + 3, 16 + 6));
    }
}
