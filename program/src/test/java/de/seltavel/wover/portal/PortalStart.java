package de.seltavel.wover.portal;

import de.seltavel.wover.ProgramStart;
import de.seltavel.wover.portal.api.WoverPortalBlock;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The start as the host runs it, with the test content mod "portaltest" (test resources) that defines
 * one portal block by its kind, on the test data pack that defines the portal "portaltest:gate" around it.
 */
public final class PortalStart {
    private static MinecraftServer server;
    public static WoverPortalBlock gate;

    private PortalStart() {
    }

    public static synchronized MinecraftServer server() {
        if (server != null) return server;
        server = ProgramStart.server(Path.of("target/run"), Path.of("target/run/world"), List.of(Path.of("src/test/resources/portal-pack")));
        gate = (WoverPortalBlock) BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("portaltest", "gate_portal"));
        return server;
    }

    public static ServerPlayer player(ServerLevel level, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(server(), level, "traveller", UUID.randomUUID());
        player.snapTo(x, y, z, 0, 0);
        level.addNewPlayer(player);
        return player;
    }

    /** An upright obsidian frame on the X axis with its lower left corner at {@code corner}, around an interior of the given size. */
    public static void frame(ServerLevel level, BlockPos corner, int width, int height) {
        frame(level, corner, width, height, Blocks.OBSIDIAN);
    }

    public static void frame(ServerLevel level, BlockPos corner, int width, int height, Block block) {
        for (int a = 0; a < width + 2; a++) {
            for (int b = 0; b < height + 2; b++) {
                boolean edge = a == 0 || b == 0 || a == width + 1 || b == height + 1;
                level.setBlockAndUpdate(corner.offset(a, b, 0), edge ? block.defaultBlockState() : Blocks.AIR.defaultBlockState());
            }
        }
    }
}
