package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcSpeech;
import de.seltavel.wover.story.api.SpeechLine;
import de.seltavel.wover.story.api.SpeechVisibility;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryTexts;
import de.seltavel.wover.story.impl.net.SpeechPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/// NPC chatter: speech bubble durations and fading, weighted line picking, visibility resolution,
/// and delivering idle lines, refusals and event reactions.
@ApiStatus.Internal
public final class StorySpeech {
    /// How a private bubble reaches its player: whether the player can receive it, and sending it.
    public interface Sender {
        /// Whether the payload can be sent to this player; checked before a private bubble is
        /// sent.
        boolean canSend(ServerPlayer player);

        /// Sends the bubble to the one player it is private to.
        void send(ServerPlayer player, SpeechPayload payload);
    }

    /**
     * The default sender. `canSend` holds only when the player's client can receive
     * `SpeechPayload`, so a client without the channel gets no private bubble.
     */
    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(final ServerPlayer player) {
            return ServerPlayNetworking.canSend(player, SpeechPayload.TYPE);
        }

        @Override
        public void send(final ServerPlayer player, final SpeechPayload payload) {
            ServerPlayNetworking.send(player, payload);
        }
    };

    /**
     * Volatile so that a sender swapped on one thread is seen by the thread that speaks next.
     */
    private static volatile Sender sender = NETWORK;

    private StorySpeech() {
    }

    /// Replaces the sender used for private bubbles; `null` restores the network sender. The
    /// change is global.
    public static void setSender(@Nullable final Sender replacement) {
        sender = replacement == null ? NETWORK : replacement;
    }

    /// The shortest time a bubble is shown, in ticks.
    public static final int MIN_DURATION = 60;
    /// The longest time a bubble is shown, in ticks.
    public static final int MAX_DURATION = 140;
    /// The reading time `duration` starts from, before the line's characters add more.
    public static final int BASE_DURATION = 60;
    /// Ticks of reading time granted per character.
    public static final int TICKS_PER_CHARACTER = 2;
    /// Ticks over which a bubble fades out at the end of its life.
    public static final int FADE_TICKS = 10;
    /// How close a player must stand for idle chatter, in blocks.
    public static final int IDLE_DISTANCE = 8;
    /// Ticks between two `hurt` reactions.
    public static final int HURT_COOLDOWN = 100;

    /// How many ticks a line of `length` characters stays over its speaker: the base time plus
    /// time per character, clamped to between 3 and 7 seconds.
    public static int duration(final int length) {
        // Worked numbers: 0 characters give 60 ticks, 20 give 100, and 40 or more all hit the cap
        // of 140. An empty line still shows for the minimum.
        return Mth.clamp(BASE_DURATION + TICKS_PER_CHARACTER * length, MIN_DURATION, MAX_DURATION);
    }

    /// How much of the bubble is still visible with `ticksLeft` to run: 1 for most of its life,
    /// sliding to 0 over the final `FADE_TICKS`.
    public static float fade(final float ticksLeft) {
        // For example, 5 ticks left gives 0.5, 10 or more gives 1, and a negative count gives 0.
        return Mth.clamp(ticksLeft / FADE_TICKS, 0F, 1F);
    }

    /// Rolls one line out of `candidates`, each heavier line proportionally likelier to surface
    /// (weights below 1 count as 1), or none when there are no candidates.
    public static Optional<SpeechLine> pick(final List<SpeechLine> candidates, final RandomSource random) {
        // Summed as a long so that many large weights cannot overflow. Every candidate adds at
        // least 1, so the total is zero only for an empty list.
        var total = 0L;
        for (final var candidate : candidates) {
            total += Math.max(1, candidate.weight());
        }
        if (total <= 0L) {
            return Optional.empty();
        }
        // The ticket lies in [0, total). With weights 3 and 1, tickets 0 to 2 pick the first line
        // and 3 picks the second. The bound is capped to fit `nextInt`.
        var ticket = random.nextInt((int) Math.min(total, Integer.MAX_VALUE));
        for (final var candidate : candidates) {
            ticket -= Math.max(1, candidate.weight());
            if (ticket < 0) {
                return Optional.of(candidate);
            }
        }
        return Optional.of(candidates.getLast());
    }

    /// Rolls one line out of the lines whose condition `holds`. Without a player, gated lines and
    /// lines that resolve to private are skipped, since there is nobody to check or address them.
    public static Optional<SpeechLine> pick(
        final List<SpeechLine> lines,
        final SpeechVisibility listDefault,
        final Predicate<SpeechLine> holds,
        final boolean hasPlayer,
        final RandomSource random
    ) {
        final List<SpeechLine> candidates = new ArrayList<>();
        for (final var line : lines) {
            // These lines are dropped before `holds` runs, so the predicate never sees a gated or
            // private line when there is no player.
            if (!hasPlayer && (!line.condition().isEmpty() || line.visibilityIn(listDefault) == SpeechVisibility.PRIVATE)) {
                continue;
            }
            if (!holds.test(line)) {
                continue;
            }
            candidates.add(line);
        }
        return pick(candidates, random);
    }

    /// Puts one line over the NPC as a speech bubble.
    ///
    /// With `privateTo` the bubble is sent only to that player, and `false` is returned when the
    /// player cannot receive it; otherwise the bubble is set on the NPC for everyone.
    public static boolean say(final StoryNpc npc, final Component text, final Optional<ServerPlayer> privateTo) {
        // The private recipient also serves as the addressed player for argument resolution.
        // Shared bubbles spoken through here address nobody.
        return say(npc, text, privateTo, privateTo.orElse(null));
    }

    private static boolean say(
        final StoryNpc npc,
        final Component line,
        final Optional<ServerPlayer> privateTo,
        @Nullable final ServerPlayer addressed
    ) {
        // Every refusal returns before anything is sent and before the speech clock is touched.
        if (!(npc.level() instanceof final ServerLevel level) || npc.isRemoved() || !npc.isAlive()) {
            return false;
        }
        if (!npc.isBound(level.getServer())) {
            return false;
        }
        // Arguments resolve against the server, the addressed player and the speaking character.
        final var text = StoryTexts.hasArguments(line)
            ? StoryTexts.resolve(
            line,
            StoryTexts.serverContext(level.getServer(), addressed, npc.character().map(key -> key.key().identifier()))
        )
            : line;
        // Measured after arguments are resolved, so the expanded text sets the reading time.
        final var duration = duration(text.getString().length());
        final var now = level.getGameTime();
        if (privateTo.isPresent()) {
            final var player = privateTo.get();
            // A player who cannot receive the bubble gets no bubble. `lastSaid` is not updated, so
            // another line may still be tried this tick.
            if (!sender.canSend(player)) {
                return false;
            }
            // A private bubble is not stored on the NPC. The client gets a relative duration,
            // while `setSpeech` takes an absolute end tick.
            sender.send(player, new SpeechPayload(npc.getId(), text, duration));
        } else {
            npc.setSpeech(text, now + duration);
        }
        // Recorded for private and shared bubbles alike. `nothingToSay` reads this to allow at
        // most one line per tick.
        npc.speechClock().said(now);
        return true;
    }

    /**
     * Returns false when the NPC has no loaded body.
     */
    public static boolean say(final MinecraftServer server, final NpcKey npc, final Component text, final Optional<ServerPlayer> privateTo) {
        return npc.entity(server).map(body -> say(body, text, privateTo)).orElse(false);
    }

    /// Resolves a line's visibility against the list's default and speaks it.
    private static boolean sayLine(final StoryNpc npc, final SpeechLine line, final SpeechVisibility listDefault, @Nullable final ServerPlayer player) {
        // With a null player, `Optional.ofNullable` yields empty and the line becomes a shared
        // bubble. `react` avoids this because it drops private lines when it has no player.
        final var isPrivate = line.visibilityIn(listDefault) == SpeechVisibility.PRIVATE;
        // A private line reaches exactly the given player, or no one.
        return say(
            npc,
            line.text(),
            isPrivate ? Optional.ofNullable(player) : Optional.empty(),
            player
        );
    }

    /// The speech definition of the story character `npc` belongs to, if it resolves.
    private static Optional<NpcSpeech> speechOf(final StoryNpc npc) {
        // Empty when the NPC has no character key or the key has no definition in this level.
        return npc.character().flatMap(key -> key.get(npc.level())).map(NpcDefinition::speech);
    }

    /// Whether `npc` may speak at all: server-side, present, alive, and bound to this server's story.
    private static boolean canSpeak(final StoryNpc npc) {
        return npc.level() instanceof final ServerLevel level
            && !npc.isRemoved()
            && npc.isAlive()
            && npc.isBound(level.getServer());
    }

    /// Lets an awake NPC chatter on its own once its idle cooldown has passed: nearby players in
    /// sight are tried closest first, and the first one a line is spoken for wins. When that line
    /// is private, every farther nearby player gets their own private line, rolled against their
    /// own conditions.
    ///
    /// The cooldown is sampled once per successful chatter.
    public static boolean idle(final StoryNpc npc, final Iterable<? extends ServerPlayer> candidates) {
        if (!canSpeak(npc) || npc.isSleeping()) {
            return false;
        }
        final var level = (ServerLevel) npc.level();
        final var speech = speechOf(npc);
        if (speech.isEmpty() || speech.get().idle().isEmpty()) {
            return false;
        }
        final var now = level.getGameTime();
        // Waits while the idle cooldown runs or while a bubble is still showing.
        if (npc.speechClock().nextIdle() > now || npc.isSpeaking(now)) {
            return false;
        }
        final List<ServerPlayer> near = new ArrayList<>();
        for (final var player : candidates) {
            if (player.isSpectator() || !player.isAlive() || player.level() != level) {
                continue;
            }
            // Squared distances are compared to avoid a square root: 8 blocks becomes 64.
            if (npc.distanceToSqr(player) > (double) IDLE_DISTANCE * IDLE_DISTANCE || !npc.hasLineOfSight(player)) {
                continue;
            }
            near.add(player);
        }
        near.sort(Comparator.comparingDouble(npc::distanceToSqr));
        for (var index = 0; index < near.size(); index++) {
            final var player = near.get(index);
            // Only lines whose condition holds for this player take part in the roll.
            final var roll = pick(
                speech.get().idle(),
                SpeechVisibility.SHARED,
                line -> StoryDialogs.holds(line.condition(), player),
                true,
                level.getRandom()
            );
            // If no line holds for this player, or the player cannot receive the bubble, the next
            // closest player is tried. The cooldown is not started in that case.
            if (roll.isEmpty() || !sayLine(npc, roll.get(), SpeechVisibility.SHARED, player)) {
                continue;
            }
            // A private line is only seen by its player, so the remaining nearby players each get
            // a private line of their own.
            if (roll.get().visibilityIn(SpeechVisibility.SHARED) == SpeechVisibility.PRIVATE) {
                // Only players farther than the winner are covered; the closer ones already
                // failed. Their rolls draw from private lines only. A failed roll or send here
                // does not change the result.
                for (final var other : near.subList(index + 1, near.size())) {
                    pick(
                        speech.get().idle(),
                        SpeechVisibility.SHARED,
                        line -> line.visibilityIn(SpeechVisibility.SHARED) == SpeechVisibility.PRIVATE
                            && StoryDialogs.holds(line.condition(), other),
                        true,
                        level.getRandom()
                    ).ifPresent(line -> sayLine(npc, line, SpeechVisibility.SHARED, other));
                }
            }
            // Set once, after every private line has gone out, so the extra lines do not each
            // sample a cooldown.
            npc.speechClock().setNextIdle(now + speech.get().cooldown().sample(level.getRandom()));
            return true;
        }
        return false;
    }

    /// Gives the player a line saying the NPC has nothing to say, private by default. Speaks at
    /// most one line per game tick.
    public static boolean nothingToSay(final StoryNpc npc, final ServerPlayer player) {
        if (!canSpeak(npc)) {
            return false;
        }
        final var level = (ServerLevel) npc.level();
        if (npc.speechClock().lastSaid() == level.getGameTime()) {
            return false; // at most one line per tick
        }
        final var speech = speechOf(npc);
        if (speech.isEmpty()) {
            return false;
        }
        // With `PRIVATE` as the list default, a line that sets no visibility reaches only this
        // player.
        return pick(
            speech.get().nothingToSay(),
            SpeechVisibility.PRIVATE,
            line -> StoryDialogs.holds(line.condition(), player),
            true,
            level.getRandom()
        ).map(line -> sayLine(npc, line, SpeechVisibility.PRIVATE, player)).orElse(false);
    }

    /// A named reaction. Unknown events and empty pools are silent; the definition is asked fresh
    /// each time. A reaction without a player never rolls a gated or private line.
    public static boolean react(final StoryNpc npc, final String event, @Nullable final ServerPlayer player) {
        if (!canSpeak(npc)) {
            return false;
        }
        final var speech = speechOf(npc);
        if (speech.isEmpty()) {
            return false;
        }
        final var lines = speech.get().on(event);
        if (lines.isEmpty()) {
            return false;
        }
        // With no player every condition counts as holding. `hasPlayer` being false has already
        // removed the gated lines.
        return pick(
            lines,
            SpeechVisibility.SHARED,
            line -> player == null || StoryDialogs.holds(line.condition(), player),
            player != null,
            ((ServerLevel) npc.level()).getRandom()
        ).map(line -> sayLine(npc, line, SpeechVisibility.SHARED, player)).orElse(false);
    }

    /**
     * Returns false when the NPC has no loaded body.
     */
    public static boolean react(final MinecraftServer server, final NpcKey npc, final String event, @Nullable final ServerPlayer player) {
        return npc.entity(server).map(body -> react(body, event, player)).orElse(false);
    }

    /// A reaction to damage: a `hurt` line, addressed to the attacker, at most once per
    /// `HURT_COOLDOWN`. The cooldown only starts when a line was spoken.
    public static boolean hurt(final StoryNpc npc, @Nullable final ServerPlayer attacker) {
        if (!(npc.level() instanceof final ServerLevel level)) {
            return false;
        }
        final var now = level.getGameTime();
        // The cooldown is checked before `react`, so a reaction that stays silent never starts it.
        if (npc.speechClock().nextHurt() > now) {
            return false;
        }
        if (!react(npc, "hurt", attacker)) {
            return false;
        }
        npc.speechClock().setNextHurt(now + HURT_COOLDOWN);
        return true;
    }
}
