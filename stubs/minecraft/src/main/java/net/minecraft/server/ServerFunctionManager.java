// Stand-in for Minecraft (not served from Maven Central): the data-pack functions (data/<ns>/function/<path>.mcfunction), run
// line by line through the server's commands.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Runs each kept line of a function as a separate prefixed command. The game also joins lines
 * ending in a backslash and expands macro lines starting with $; it also runs the tick and load
 * function tags, and none of these happens here.
 */
public class ServerFunctionManager {
    private static final FileToIdConverter FILES = new FileToIdConverter("function", ".mcfunction");

    private final MinecraftServer server;
    private final Map<Identifier, CommandFunction<CommandSourceStack>> functions = new TreeMap<>();

    public ServerFunctionManager(MinecraftServer server) {
        this.server = server;
    }

    void reload(ResourceManager manager) {
        functions.clear();
        FILES.listMatchingResources(manager).forEach((file, resource) -> {
            try (BufferedReader reader = resource.openAsReader()) {
                Identifier id = FILES.fileToId(file);
                functions.put(id, new CommandFunction<>(id, reader.lines().map(String::strip)
                        .filter(line -> !line.isEmpty() && !line.startsWith("#")).toList()));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read function " + file, e);
            }
        });
    }

    public Optional<CommandFunction<CommandSourceStack>> get(Identifier id) {
        return Optional.ofNullable(functions.get(id));
    }

    public void execute(CommandFunction<CommandSourceStack> function, CommandSourceStack source) {
        for (String line : function.lines()) server.getCommands().performPrefixedCommand(source, line);
    }
}
