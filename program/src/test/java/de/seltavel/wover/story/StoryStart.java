package de.seltavel.wover.story;

import de.seltavel.wover.ProgramStart;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;

/**
 * The start as the host runs it (the loader calls the entry points of fabric.mod.json, the server
 * loads the program's data and the story test pack), with one player who hosts the world, as the
 * start's client does.
 */
public final class StoryStart {
    private static MinecraftServer server;
    private static ServerPlayer player;

    private StoryStart() {
    }

    public static synchronized MinecraftServer server() {
        if (server != null) return server;
        server = ProgramStart.server(Path.of("target/story-run"), Path.of("target/story-run/world-" + UUID.randomUUID()),
                List.of(Path.of("src/test/resources/story-pack")));
        return server;
    }

    public static synchronized ServerPlayer player() {
        if (player != null) return player;
        MinecraftServer server = server();
        player = new ServerPlayer(server, server.overworld(), "Alex",
                UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)));
        server.setSingleplayerProfile(player.nameAndId());
        player.setPermissions(LevelBasedPermissionSet.OWNER);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Runs the command as the player and returns the feedback lines. */
    public static List<String> run(String command) {
        return run(command, Component::getString);
    }

    /** Runs the command as the player and returns the feedback lines, each as {@code shown} reads it. */
    static List<String> run(String command, Function<Component, String> shown) {
        List<String> out = new ArrayList<>();
        CommandSource collect = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                out.add(shown.apply(message));
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }
        };
        server().getCommands().performPrefixedCommand(player().createCommandSourceStack().withSource(collect), command);
        return out;
    }
}
