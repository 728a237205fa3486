// Stand-in for Minecraft (not served from Maven Central): the server's command dispatcher, the builders of command trees and the
// permission levels. Mods add their commands through the command registration hook, fired when the commands are created.
package net.minecraft.commands;

import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.standin.Hooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);
    public static final PermissionCheck LEVEL_GAMEMASTERS = PermissionCheck.level(2);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection, CommandBuildContext context) {
        for (var listener : Hooks.COMMAND_REGISTRATION) listener.register(dispatcher, context, selection);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(PermissionCheck check) {
        return source -> check.check(source.permissions());
    }

    /** Runs a command line (a leading "/" is dropped); errors go to the source as failure feedback. Returns the command's result. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.sendFailure(Component.translatableWithFallback("command.failed", "An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }

    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
