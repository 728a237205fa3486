/*
 * Adds a game-master command that scans the square of chunks centred on the sender's chunk, column
 * by column. For each column it reads the top block from the world-surface heightmap and stores
 * that block's map colour as one pixel of an image. The image is saved as a PNG under the world
 * folder, named after the centre chunk, and the chunk count becomes the command's result.
 */
package de.seltavel.wover.generator.impl.preview;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;

/**
 * {@code /wover preview_export [radius]}: writes a top-down picture of the chunks around the source,
 * one pixel per column in the map colour of its top block, to
 * {@code <world>/wover/preview/<chunk x>_<chunk z>.png}.
 */
public final class PreviewChunkExport {
    /** The largest radius, in chunks, around the source's chunk. */
    public static final int MAX_RADIUS = 8;

    private PreviewChunkExport() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Without an argument the radius is 1, a 3 by 3 square; the parser limits the argument to
        // 0 through MAX_RADIUS.
        dispatcher.register(Commands.literal("wover")
                .then(Commands.literal("preview_export")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> export(ctx.getSource(), 1))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(0, MAX_RADIUS))
                                .executes(ctx -> export(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius"))))));
    }

    /** Writes the picture; the number of chunks in it, or 0 when the file could not be written. */
    public static int export(CommandSourceStack source, int radius) {
        ServerLevel level = source.getLevel();
        ChunkPos center = ChunkPos.containing(BlockPos.containing(source.getPosition()));
        // Side length in blocks: radius 2 gives 5 chunks, 80 pixels; radius 8 gives 17 chunks, 272
        // pixels.
        int size = (2 * radius + 1) * 16;
        // Block x of the square's west edge: centre chunk 3 with radius 1 gives (3 - 1) * 16 = 32.
        int x0 = (center.x() - radius) * 16;
        int z0 = (center.z() - radius) * 16;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dz = 0; dz < size; dz++) {
            for (int dx = 0; dx < size; dx++) {
                int x = x0 + dx;
                int z = z0 + dz;
                // The heightmap gives the first free y above the surface, so one less is the top
                // block itself.
                pos.set(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
                image.setRGB(dx, dz, level.getBlockState(pos).getMapColor(level, pos).col);
            }
        }
        Path file = source.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("wover").resolve("preview").resolve(center.x() + "_" + center.z() + ".png");
        try {
            Files.createDirectories(file.getParent());
            // Exporting again around the same centre chunk overwrites the earlier picture.
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException e) {
            source.sendFailure(Component.literal("Cannot write the preview to " + file + ": " + e.getMessage()));
            // A result of 0 tells a calling command or function that nothing was written.
            return 0;
        }
        int chunks = (2 * radius + 1) * (2 * radius + 1);
        source.sendSuccess(() -> Component.literal("Exported the preview of " + chunks + " chunks to " + file), false);
        return chunks;
    }
}
