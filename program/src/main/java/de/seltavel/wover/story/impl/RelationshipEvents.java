package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryCriteria;
import de.seltavel.wover.story.api.StoryState;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Wires bond movements to the rest of the world. On every change this
 * notifies:
 * <ul>
 * <li>the exclusive bonds through {@link Bonds}</li>
 * <li>{@link StoryCriteria#NPC_RELATIONSHIP}, for an online player</li>
 * <li>the relationship popup, for an online player</li>
 * </ul>
 */
@ApiStatus.Internal
public final class RelationshipEvents {
    /**
     * Both fields are read by changed() on each bond movement and can be swapped from another
     * thread, hence volatile.
     */
    private static volatile MinecraftServer server;
    private static volatile Function<UUID, ServerPlayer> lookup;

    private RelationshipEvents() {
    }

    @Nullable
    static MinecraftServer server() {
        return server;
    }

    /**
     * Installs the hooks for the started server.
     */
    public static void start(MinecraftServer started) {
        server = started;
        // The clock reads this server's overworld game time; stop() clears it together with the
        // other hooks.
        NpcState.setClock(() -> started.overworld().getGameTime());
        StoryState.setRelationshipListener(RelationshipEvents::changed);
        StoryState.setRelationshipLimiter(Bonds::limit);
    }

    /**
     * Lets the caller decide how a connected player is reached. Without a
     * lookup the server's player list is used.
     */
    public static void setPlayerLookup(Function<UUID, ServerPlayer> lookup) {
        RelationshipEvents.lookup = lookup;
    }

    /**
     * Clearing server first makes any bond change still arriving return early in changed().
     */
    public static void stop() {
        server = null;
        NpcState.setClock(null);
        StoryState.setRelationshipListener(null);
        StoryState.setRelationshipLimiter(null);
    }

    private static void changed(Identifier npc, NpcState state, UUID player, int value,
                                Integer before, @Nullable Component reason) {
        // Read once into a local so a concurrent stop() cannot null it halfway through.
        MinecraftServer srv = server;
        if (srv == null) return;

        // Each step is guarded on its own, so a failure in one does not stop the others.
        try {
            // Bonds are told about every change, offline players included, before the player is
            // looked up.
            Bonds.changed(srv, npc, state, player, value);
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("The exclusive bond of {} failed", npc, e);
        }

        // A null lookup, also after setPlayerLookup(null), falls back to the server's player list.
        Function<UUID, ServerPlayer> find = lookup;
        ServerPlayer online = find != null
                ? find.apply(player)
                : srv.getPlayerList().getPlayer(player);
        if (online == null) {
            // Offline players get neither the criterion nor the popup.
            return;
        }

        // The criterion runs before the popup; each has its own catch so neither blocks the other.
        try {
            StoryCriteria.NPC_RELATIONSHIP.trigger(
                    online,
                    NpcRegistry.createKey(npc),
                    value
            );
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("The relationship criterion of {} failed", npc, e);
        }

        try {
            RelationshipPopups.changed(srv, npc, online, before, value, reason);
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("The relationship popup of {} failed", npc, e);
        }
    }
}
