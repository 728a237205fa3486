package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcSpeech;
import de.seltavel.wover.story.api.SpeechLine;
import de.seltavel.wover.story.api.SpeechVisibility;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryTexts;
import de.seltavel.wover.story.impl.net.SpeechPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.NetworkRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/// NPC speech: idle lines, reactions to events and to being hurt, shown as bubbles
/// or sent privately to one player.
@ApiStatus.Internal
public final class StorySpeech {
    private StorySpeech() {}

    /// Where a line goes when it is said to one player alone.
    ///
    /// [#NETWORK] sends it over the network; [#setSender] can swap it.
    public interface Sender {
        /// Whether `player` can receive speech at all.
        boolean canSend(ServerPlayer player);

        /// Sends `payload` to `player`.
        void send(ServerPlayer player, SpeechPayload payload);
    }

    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(final ServerPlayer player) {
            return NetworkRegistry.canSend(player, StoryMessages.SPEECH);
        }

        @Override
        public void send(final ServerPlayer player, final SpeechPayload payload) {
            NetworkRegistry.sendToClient(player, StoryMessages.SPEECH, payload);
        }
    };
    /**
     * Volatile, so a sender set on one thread is seen by threads that speak.
     */
    private static volatile Sender sender = NETWORK;

    /// Sets the sender for private lines; `null` restores [#NETWORK].
    public static void setSender(@Nullable final Sender replacement) {
        StorySpeech.sender = replacement == null ? NETWORK : replacement;
    }

    /// Shortest time a bubble stays up, in ticks.
    public static final int MIN_DURATION = 60;
    /// Longest time a bubble stays up, in ticks.
    public static final int MAX_DURATION = 140;
    /// Ticks before the time per character is added.
    public static final int BASE_DURATION = 60;
    /// Extra ticks per character of text.
    public static final int TICKS_PER_CHARACTER = 2;
    /// Ticks a bubble takes to fade.
    public static final int FADE_TICKS = 10;
    /// How far, in blocks, an idle line is heard.
    public static final int IDLE_DISTANCE = 8;
    /// Ticks between two hurt reactions.
    public static final int HURT_COOLDOWN = 100;

    /// Alpha of a bubble with `remainingTicks` left.
    public static float fade(final float remainingTicks) {
        // With 5 ticks left the alpha is 0.5; with 10 or more ticks it is fully opaque.
        return Mth.clamp(remainingTicks / FADE_TICKS, 0.0F, 1.0F);
    }

    /// Ticks a bubble with `characters` characters of resolved text stays up.
    public static int duration(final int characters) {
        // No text gives 60 ticks, 20 characters give 100, and 40 or more are capped at 140.
        return Mth.clamp(BASE_DURATION + TICKS_PER_CHARACTER * characters, MIN_DURATION, MAX_DURATION);
    }

    /// Weighted pick: chance proportional to weight, each line counting at least one.
    ///
    /// Empty when there are no lines.
    public static Optional<SpeechLine> pick(final List<SpeechLine> lines, final RandomSource random) {
        // A long sum avoids overflow. Weights of zero or below count as 1, so `total` is 0 only
        // for an empty list.
        long total = 0;
        for (SpeechLine l : lines) {
            total += Math.max(1, l.weight());
        }
        if (total <= 0) {
            return Optional.empty();
        }
        // With weights 3, 0 and 1, the total is 5: rolls 0–2 pick the first line, 3 the second and
        // 4 the third.
        long roll = random.nextInt((int) Math.min(total, Integer.MAX_VALUE));
        for (SpeechLine l : lines) {
            roll -= Math.max(1, l.weight());
            if (roll < 0) {
                return Optional.of(l);
            }
        }
        // Reached only when the total was capped at Integer.MAX_VALUE and the roll stopped short
        // of the last lines.
        return Optional.of(lines.get(lines.size() - 1));
    }

    /// Weighted pick among the lines that `holds` accepts.
    ///
    /// Without a player, lines with a condition or with private visibility are left out.
    public static Optional<SpeechLine> pick(
            final List<SpeechLine> lines,
            final SpeechVisibility listDefault,
            final Predicate<SpeechLine> holds,
            final boolean hasPlayer,
            final RandomSource random
    ) {
        List<SpeechLine> candidates = new ArrayList<>();
        for (SpeechLine l : lines) {
            // Without a player there is no one to test a condition against or to send a private
            // line to.
            boolean reserved =
                    !hasPlayer && (!l.condition().isEmpty() || l.visibilityIn(listDefault) == SpeechVisibility.PRIVATE);
            if (!reserved && holds.test(l)) {
                candidates.add(l);
            }
        }
        return pick(candidates, random);
    }

    /// Says `text` as `npc`: privately to `player` if one is given, otherwise as a bubble.
    ///
    /// Returns whether the line was said.
    public static boolean say(final StoryNpc npc, final Component text, final Optional<ServerPlayer> player) {
        // The recipient is also the player the arguments are resolved for.
        return say(npc, text, player, player.orElse(null));
    }

    /// `substitutions` is the player the text's arguments are resolved for.
    private static boolean say(final StoryNpc npc, Component text, final Optional<ServerPlayer> player, final @Nullable ServerPlayer substitutions) {
        if (!(npc.level() instanceof ServerLevel level)) {
            return false;
        }
        if (npc.isRemoved() || !npc.isAlive()) {
            return false;
        }
        if (!npc.isBound(level.getServer())) {
            return false;
        }

        // Resolve the text's arguments on the server before it is shown or sent.
        if (StoryTexts.hasArguments(text)) {
            text = StoryTexts.resolve(text, StoryTexts.serverContext(
                    level.getServer(),
                    substitutions,
                    npc.character().map(k -> k.key().identifier())
            ));
        }
        int duration = duration(text.getString().length());
        long until = level.getGameTime() + duration;
        if (player.isPresent()) {
            ServerPlayer to = player.get();
            if (!sender.canSend(to)) {
                // the player cannot receive speech
                return false;
            }
            // A private line carries a duration, while a bubble stores an absolute end tick.
            sender.send(to, new SpeechPayload(npc.getId(), text, duration));
        } else {
            npc.setSpeech(text, until);
        }
        // Recorded for both private lines and bubbles; `nothingToSay` relies on it to allow only
        // one line per tick.
        npc.speechClock().said(level.getGameTime());
        return true;
    }

    /// Says `text` as the NPC with the key `npc`, if its entity is found.
    public static boolean say(
            final net.minecraft.server.MinecraftServer server,
            final NpcKey npc,
            final Component text,
            final Optional<ServerPlayer> player
    ) {
        return npc.entity(server).map(body -> say(body, text, player)).orElse(false);
    }

    /// Says `line`, privately to `listener` if its visibility is private.
    private static boolean sayLine(
            final StoryNpc npc,
            final SpeechLine line,
            final SpeechVisibility listDefault,
            final @Nullable ServerPlayer listener
    ) {
        boolean privately = line.visibilityIn(listDefault) == SpeechVisibility.PRIVATE;
        // Arguments are resolved for `listener` even when the line is shared.
        return say(npc, line.text(), privately ? Optional.ofNullable(listener) : Optional.empty(), listener);
    }

    private static Optional<NpcSpeech> speechOf(final StoryNpc npc) {
        return npc.character().flatMap(k -> k.get(npc.level())).map(NpcDefinition::speech);
    }

    /// Whether the NPC is on the server, alive and bound.
    private static boolean canSpeak(final StoryNpc npc) {
        if (!(npc.level() instanceof ServerLevel level)) {
            return false;
        }
        if (npc.isRemoved() || !npc.isAlive()) {
            return false;
        }
        return npc.isBound(level.getServer());
    }

    /// Try one idle line. Returns `true` if the NPC said something.
    public static boolean idle(final StoryNpc npc, final Iterable<? extends ServerPlayer> nearbyPlayers) {
        if (!canSpeak(npc) || npc.isSleeping()) {
            return false;
        }
        ServerLevel level = (ServerLevel) npc.level();
        Optional<NpcSpeech> speech = speechOf(npc);
        if (speech.isEmpty() || speech.get().idle().isEmpty()) {
            return false;
        }
        long now = level.getGameTime();
        if (npc.speechClock().nextIdle() > now || npc.isSpeaking(now)) {
            return false; // shared cooldown + don't talk over yourself
        }

        // Players that can hear and see the NPC, nearest first.
        List<ServerPlayer> listeners = new ArrayList<>();
        for (ServerPlayer p : nearbyPlayers) {
            if (p.isSpectator() || !p.isAlive() || p.level() != level) {
                continue;
            }
            // Compared squared: IDLE_DISTANCE 8 means at most 64.
            if (npc.distanceToSqr(p) > IDLE_DISTANCE * IDLE_DISTANCE || !npc.hasLineOfSight(p)) {
                continue;
            }
            listeners.add(p);
        }
        listeners.sort(Comparator.comparingDouble(npc::distanceToSqr));

        // The nearest listener whose pick succeeds hears the line. Listeners whose pick failed are
        // passed over.
        for (int i = 0; i < listeners.size(); i++) {
            ServerPlayer listener = listeners.get(i);

            Optional<SpeechLine> picked = pick(
                    speech.get().idle(), SpeechVisibility.SHARED,
                    l -> StoryDialogs.holds(l.condition(), listener),
                    true, level.getRandom()
            );
            if (picked.isEmpty() || !sayLine(npc, picked.get(), SpeechVisibility.SHARED, listener)) {
                continue;
            }
            // A private line reached only one player; the farther ones get a private line of their own.
            if (picked.get().visibilityIn(SpeechVisibility.SHARED) == SpeechVisibility.PRIVATE) {
                // Only private lines are offered here, so no second bubble appears. Their results
                // do not change the return value.
                for (ServerPlayer other : listeners.subList(i + 1, listeners.size())) {
                    pick(
                            speech.get().idle(), SpeechVisibility.SHARED,
                            l -> l.visibilityIn(SpeechVisibility.SHARED) == SpeechVisibility.PRIVATE
                                    && StoryDialogs.holds(l.condition(), other),
                            true, level.getRandom()
                    ).ifPresent(l -> sayLine(npc, l, SpeechVisibility.SHARED, other));
                }
            }
            // The cooldown starts only after a line was said.
            npc.speechClock().setNextIdle(now + speech.get().cooldown().sample(level.getRandom()));
            return true;
        }
        return false;
    }

    /// Says a line from the NPC's `nothingToSay` list to `player`.
    ///
    /// `false` means the NPC said nothing.
    public static boolean nothingToSay(final StoryNpc npc, final ServerPlayer player) {
        if (!canSpeak(npc)) {
            return false;
        }
        ServerLevel level = (ServerLevel) npc.level();
        // One line per tick: the NPC already said something this tick.
        if (npc.speechClock().lastSaid() == level.getGameTime()) {
            return false;
        }
        Optional<NpcSpeech> speech = speechOf(npc);
        if (speech.isEmpty()) {
            return false;
        }
        // In this list, lines without their own visibility default to private.
        return pick(
                speech.get().nothingToSay(), SpeechVisibility.PRIVATE,
                l -> StoryDialogs.holds(l.condition(), player),
                true, level.getRandom()
        )
                .map(line -> sayLine(npc, line, SpeechVisibility.PRIVATE, player))
                .orElse(false);
    }

    /// Says a line the NPC has for `event`. Returns false if it has none or said nothing.
    public static boolean react(final StoryNpc npc, final String event, final @Nullable ServerPlayer player) {
        if (!canSpeak(npc)) {
            return false;
        }
        Optional<NpcSpeech> speech = speechOf(npc);
        if (speech.isEmpty()) {
            return false;
        }
        List<SpeechLine> lines = speech.get().on(event);
        if (lines.isEmpty()) {
            return false;
        }
        return pick(
                lines, SpeechVisibility.SHARED,
                l -> player == null || StoryDialogs.holds(l.condition(), player),
                player != null,
                ((ServerLevel) npc.level()).getRandom()
        )
                .map(line -> sayLine(npc, line, SpeechVisibility.SHARED, player))
                .orElse(false);
    }

    // Reacts to `event` as the NPC with the key `npc`, if its entity is found.
    public static boolean react(final MinecraftServer server, final NpcKey npc, final String event, final @Nullable ServerPlayer player) {
        return npc.entity(server).map(body -> react(body, event, player)).orElse(false);
    }

    // Reacts to being hurt, at most once per HURT_COOLDOWN ticks.
    public static boolean hurt(final StoryNpc npc, final @Nullable ServerPlayer attacker) {
        if (!(npc.level() instanceof ServerLevel level)) {
            return false;
        }
        long now = level.getGameTime();
        if (npc.speechClock().nextHurt() > now) {
            return false;
        }
        // A hurt without a reaction sets no cooldown, so the next hit can try again.
        if (!react(npc, "hurt", attacker)) {
            return false;
        }
        npc.speechClock().setNextHurt(now + HURT_COOLDOWN);
        return true;
    }
}
