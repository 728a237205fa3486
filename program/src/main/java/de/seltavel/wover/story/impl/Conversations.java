package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.StoryNpc;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Tracks which player each speaker is currently talking to, or serving in its shop.
 *
 * <p>Each speaker holds at most one conversation. A player starting a new conversation leaves
 * any other one; another player's conversation is only taken over once it has gone stale.</p>
 */
@ApiStatus.Internal
public final class Conversations {
    /**
     * A shop Talk never goes stale, survives end(UUID) and has its idle time read as 0 in tick.
     */
    private record Talk(UUID player, long last, boolean shop) {}

    /** {@code last} - the tick the conversation was last begun. */
    private static final Map<Identifier, Talk> TALKS = new ConcurrentHashMap<>();

    private Conversations() {}

    /** Forgets all conversations. */
    public static void clear() {
        TALKS.clear();
    }

    /**
     * Compared with a strict >, so a player exactly 8.0 blocks away still talks.
     */
    public static final double MAX_DISTANCE = 8.0;
    /**
     * Idle ticks after which a conversation ends; beginning it again renews it. Shops never
     * time out, see {@link #isStale}.
     */
    public static final long TIMEOUT = 2400L;
    /**
     * Ending is checked every 10 ticks, so a conversation may outlive its limits by up to 9 ticks.
     */
    public static final int INTERVAL = 10;

    /**
     * The conversation ends when the player is offline or dead, in another level, more than
     * {@value MAX_DISTANCE} blocks away, or idle for longer than {@link #TIMEOUT} ticks.
     */
    public static boolean shouldEnd(
            boolean playerOnline,
            boolean playerAlive,
            boolean sameLevel,
            double distance,
            long idle
    ) {
        return (
                !playerOnline
                || !playerAlive
                || !sameLevel
                || distance > MAX_DISTANCE
                || idle > TIMEOUT
        );
    }

    public static void begin(MinecraftServer server, ServerPlayer player, Identifier speaker) {
        long now = server.getTickCount();
        UUID id = player.getUUID();
        // Drops the player's other conversations and shops first, so a player holds at most one
        // speaker.
        TALKS.entrySet().removeIf(e -> e.getValue().player().equals(id) && !e.getKey().equals(speaker));
        // Another player's live conversation or any shop of theirs is kept, and begin then does
        // nothing. The same player's open shop becomes a plain conversation.
        TALKS.compute(speaker, (key, old) -> (
                old == null || old.player().equals(id) || isStale(old, now)
        ) ? new Talk(id, now, false) : old);
    }

    /** Only conversations go stale after {@link #TIMEOUT}; shops keep their place. */
    private static boolean isStale(Talk talk, long now) {
        // Example: last 1000, now 3400 gives 2400, not stale; now 3401 is stale.
        return !talk.shop() && now - talk.last() > TIMEOUT;
    }

    public static void end(UUID player) {
        // Shops survive this; only endShop removes them.
        TALKS.values().removeIf(t -> t.player().equals(player) && !t.shop());
    }

    /**
     * Opens the speaker's shop for the player. Returns whether the player now holds the
     * speaker - another player's conversation or shop may hold it already.
     */
    public static boolean beginShop(MinecraftServer server, ServerPlayer player, Identifier speaker) {
        long now = server.getTickCount();
        UUID id = player.getUUID();
        // The player's other sessions are dropped even when this call ends up returning false.
        TALKS.entrySet().removeIf(e -> e.getValue().player().equals(id) && !e.getKey().equals(speaker));
        Talk talk = TALKS.compute(speaker, (key, old) -> (
                old == null || old.player().equals(id) || isStale(old, now)
        ) ? new Talk(id, now, true) : old);
        // False when another player's live conversation or shop keeps the speaker.
        return talk.player().equals(id);
    }

    public static void endShop(UUID player, Identifier speaker) {
        // Returning null removes the entry. Only this player's shop goes; a conversation stays.
        TALKS.computeIfPresent(speaker, (key, talk) -> (
                talk.player().equals(player) && talk.shop()
        ) ? null : talk);
    }

    /**
     * The player currently talking to the speaker, or served at its shop.
     */
    public static Optional<UUID> partner(Identifier speaker) {
        return Optional.ofNullable(TALKS.get(speaker)).map(Talk::player);
    }

    /** Whether any conversation with the speaker is currently in progress. */
    public static boolean isActive(Identifier speaker) {
        // Also true while a shop is open.
        return TALKS.containsKey(speaker);
    }

    /** The info line for a speaker, when somebody is talking to it. */
    public static Optional<String> infoLine(MinecraftServer server, Identifier speaker) {
        return partner(speaker).map(id -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Falls back to the raw UUID when the player is offline.
            return "  conversation: with " + (player != null ? player.getPlainTextName() : id.toString());
        });
    }

    /** Whose conversation this body is standing in, if anyone's. */
    public static Optional<UUID> partner(StoryNpc npc) {
        return npc.characterId().flatMap(Conversations::partner);
    }

    public static void tick(MinecraftServer server) {
        // Skips the sweep when nothing is tracked.
        if (!TALKS.isEmpty() && server.getTickCount() % INTERVAL == 0) tick(server, server.getTickCount());
    }

    public static void tick(MinecraftServer server, long now) {
        // Iterates a snapshot, so removing entries inside the loop does not disturb the iteration.
        for (var e : Map.copyOf(TALKS).entrySet()) {
            Talk talk = e.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(talk.player());
            Optional<StoryNpc> body = NpcKeys.npc(e.getKey()).entity(server);
            // Levels are compared by reference.
            boolean sameLevel = player != null && body.isPresent() && player.level() == body.get().level();
            // MAX_VALUE exceeds MAX_DISTANCE, but sameLevel is already false in that case.
            double distance = sameLevel ? player.distanceTo(body.get()) : Double.MAX_VALUE;
            // A missing body also ends the talk. The two-argument remove only drops the entry if
            // it still holds this Talk, so one renewed since the snapshot survives.
            if (body.isEmpty() || shouldEnd(
                    player != null,
                    player != null && player.isAlive(),
                    sameLevel,
                    distance,
                    talk.shop() ? 0 : now - talk.last()
            )) TALKS.remove(e.getKey(), talk);
        }
    }

}
