// Stand-in for Minecraft (not served from Maven Central): a command argument that selects the server's players: a name, @s (the
// source), @p (the first player), @a or @e (all players).
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        if (found.size() > 1) throw ERROR_NOT_SINGLE_PLAYER.create();
        return found.getFirst();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.readUnquotedString();
        if (text.isEmpty() && reader.canRead() && reader.peek() == '@') {
            reader.skip();
            text = "@" + reader.readUnquotedString();
        }
        if (single && (text.equals("@a") || text.equals("@e"))) throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader);
        return new Selector(text);
    }

    /** What was typed; resolved against the source's server when the command runs. */
    public record Selector(String text) {
        public List<ServerPlayer> find(CommandSourceStack source) {
            List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
            return switch (text) {
                case "@s" -> source.getPlayer() != null ? List.of(source.getPlayer()) : List.of();
                // Both @p and @r take the first player in the list, unlike Minecraft, which picks
                // the nearest player and a random one.
                case "@p", "@r" -> players.isEmpty() ? List.of() : List.of(players.getFirst());
                // Here @e is read as all players. Minecraft rejects @e in a players-only argument
                // because it can select entities that are not players.
                case "@a", "@e" -> List.copyOf(players);
                default -> {
                    ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(text);
                    yield player != null ? List.of(player) : List.of();
                }
            };
        }
    }
}
