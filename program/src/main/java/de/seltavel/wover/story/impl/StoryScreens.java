package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.ButtonAfterChosen;
import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.ButtonLeadsTo;
import de.seltavel.wover.story.api.ButtonRegistry;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenOpenResult;
import de.seltavel.wover.story.api.ScreenPage;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.ScreenSelection;
import de.seltavel.wover.story.api.StoryCriteria;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.api.StoryPlayerData;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.StoryTexts;
import de.seltavel.wover.story.api.StoryTrigger;
import de.seltavel.wover.story.impl.net.DialogResultPayload;
import de.seltavel.wover.story.impl.net.OpenDialogPayload;
import de.seltavel.wover.story.impl.trigger.NpcInteractTrigger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Runs the dialog screens of a story as one chain per player. Screens are queued as pending and
 * opened one after the other when the player has no open session.
 * <p>
 * The pages of a screen are reached one at a time, the effects of each page run once it is
 * reached, and the buttons are sent once the last page is reached.
 * <p>
 * The state of a dialog is held in its session (see {@link StoryDialogs}), this keeps only the
 * resolved pages of shown screens, the introduction in progress and the origin of a screen being
 * opened.
 */
@ApiStatus.Internal
public final class StoryScreens {
    private StoryScreens() {
    }

    /**
     * The screen of a session, the root screen its chain started with, the shown view of its
     * buttons and where it was opened from.
     */
    public record Run(
            ResourceKey<ScreenDefinition> screen,
            ResourceKey<ScreenDefinition> root,
            int view,
            Origin origin
    ) {
        public Run(ResourceKey<ScreenDefinition> screen, ResourceKey<ScreenDefinition> root, int view) {
            this(screen, root, view, Origin.NONE);
        }
    }

    /**
     * Where a dialog screen was opened from: the screen and button that led to it, or the screen it
     * follows after. {@link #NONE} for a screen opened by itself.
     */
    public record Origin(
            Optional<ResourceKey<ScreenDefinition>> screen,
            Optional<ResourceKey<ButtonDefinition>> button
    ) {
        public static final Origin NONE = new Origin(Optional.empty(), Optional.empty());

        public static Origin after(ResourceKey<ScreenDefinition> screen) {
            return new Origin(Optional.of(screen), Optional.empty());
        }

        public static Origin chosen(ResourceKey<ScreenDefinition> screen, ResourceKey<ButtonDefinition> button) {
            return new Origin(Optional.of(screen), Optional.of(button));
        }
    }

    /**
     * The resolved pages and origin of a screen shown to a player, so it can be shown again without
     * resolving them anew.
     */
    private record Shown(
            List<Component> texts,
            Origin origin
    ) {
    }

    /**
     * Per player and screen. Entries are dropped when a chain ends or restarts from that screen,
     * and on forget or clear.
     */
    private static final Map<UUID, Map<ResourceKey<ScreenDefinition>, Shown>> SHOWN_PAGES =
            new ConcurrentHashMap<>();

    /**
     * An introduction screen in progress and the NPC it introduces.
     */
    private record Introduction(
            ResourceKey<ScreenDefinition> screen,
            ResourceKey<NpcDefinition> npc
    ) {
    }

    /**
     * The introduction each player is going through.
     */
    private static final Map<UUID, Introduction> INTRODUCING = new ConcurrentHashMap<>();

    public static void clear() {
        // Drops all per-player state of screens at once. Open sessions are held in StoryDialogs
        // and are left as they are.
        SHOWN_PAGES.clear();
        INTRODUCING.clear();
        ORIGINS.clear();
    }

    public static void forget(UUID player) {
        SHOWN_PAGES.remove(player);
        INTRODUCING.remove(player);
        ORIGINS.remove(player);
    }

    /**
     * The origin of the screen being opened for the player, or else the origin of its open session.
     */
    public static Origin origin(UUID player) {
        // An origin being installed by withOrigin takes precedence over the session's stored
        // origin. Conditions and effects evaluated while a new screen is being prepared therefore
        // see that screen's origin, even though the old session or no session is still registered.
        Origin opening = ORIGINS.get(player);
        if (opening != null) return opening;
        return StoryDialogs.session(player).map(s -> s.run().origin()).orElse(Origin.NONE);
    }

    /**
     * The origin of the screen currently being opened for each player.
     */
    private static final Map<UUID, Origin> ORIGINS = new ConcurrentHashMap<>();

    /**
     * Installs the origin for the duration of the action and then restores whatever was there
     * before, so nested calls (such as end running npcInteract, which may call send again) leave
     * the outer origin in place. When no origin was set before, the entry is removed, so origin()
     * falls back to the open session's origin.
     */
    private static <T> T withOrigin(ServerPlayer player, Origin origin, Supplier<T> action) {
        UUID id = player.getUUID();
        Origin previous = ORIGINS.put(id, origin);
        try {
            return action.get();
        } finally {
            if (previous == null) ORIGINS.remove(id);
            else ORIGINS.put(id, previous);
        }
    }

    private static Optional<ScreenDefinition> screen(MinecraftServer server, ResourceKey<ScreenDefinition> key) {
        return server.registryAccess().lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY).getOptional(key);
    }

    /**
     * Whether the screen has a speaker that is no longer available. Screens without a speaker never
     * count as having a dead one.
     */
    private static boolean speakerIsDead(MinecraftServer server, ScreenDefinition def) {
        return def.speaker().isPresent()
                && !StoryState.get(server).npc(def.speaker().get()).isAvailable();
    }

    private static Optional<Identifier> speakerId(ScreenDefinition def) {
        return def.speaker().map(ResourceKey::identifier);
    }

    /**
     * The pages of a screen whose conditions the player meets right now.
     */
    private static List<ScreenPage> playable(ScreenDefinition def, ServerPlayer player) {
        return ScreenPage.select(def.pages(), p -> StoryDialogs.holds(p.condition(), player));
    }

    /**
     * All screens fired for a player that may open: not finished, conditions met, not on a dead
     * speaker, and actually having something to show.
     */
    public static List<ScreenSelection.Candidate> candidates(
            ServerPlayer player,
            Collection<ResourceKey<ScreenDefinition>> fired
    ) {
        MinecraftServer server = player.level().getServer();
        StoryPlayerData data = StoryState.get(server).player(player.getUUID());
        List<ScreenSelection.Candidate> result = new ArrayList<>();
        for (var key : fired) {
            Optional<ScreenDefinition> found = screen(server, key);
            if (found.isEmpty()) continue;
            ScreenDefinition def = found.get();
            // Unregistered keys are skipped without logging. The remaining checks run from
            // cheapest to most costly.
            if (!ScreenSelection.isCandidate(def, data.hasFinishedScreen(key), d -> StoryDialogs.holds(d.condition(), player))) {
                continue;
            }
            if (speakerIsDead(server, def)) continue;
            if (playable(def, player).isEmpty()) continue;
            result.add(ScreenSelection.Candidate.of(key, def));
        }
        return result;
    }

    /**
     * Opens the best of the screens fired for the player.
     *
     * @return the screen that was picked
     */
    public static Optional<ResourceKey<ScreenDefinition>> start(
            ServerPlayer player,
            Collection<ResourceKey<ScreenDefinition>> fired
    ) {
        return start(player, fired, Optional.empty());
    }

    /**
     * As {@link #start(ServerPlayer, Collection)}, for an interaction with an NPC: a pending
     * introduction of that NPC is opened first, unless a candidate skips the introduction, and the
     * NPC is marked as talked to once a screen opens or is queued.
     */
    public static Optional<ResourceKey<ScreenDefinition>> start(
            ServerPlayer player,
            Collection<ResourceKey<ScreenDefinition>> fired,
            Optional<ResourceKey<NpcDefinition>> talkedTo
    ) {
        MinecraftServer server = player.level().getServer();
        List<ScreenSelection.Candidate> candidates = candidates(player, fired);
        Optional<ResourceKey<ScreenDefinition>> introduction = talkedTo.flatMap(npc -> pendingIntroduction(player, npc));
        if (introduction.isPresent()) {
            // A candidate that skips the introduction is opened instead of it
            Optional<ScreenSelection.Candidate> skipping = ScreenSelection.select(
                    candidates.stream()
                            .filter(c -> screen(server, c.key()).map(ScreenDefinition::skipIntroduction).orElse(false))
                            .toList()
            );
            if (skipping.isPresent()) {
                var skipped = open(player, skipping.get().key(), false);
                if (skipped == ScreenOpenResult.OPENED || skipped == ScreenOpenResult.QUEUED) {
                    talked(player, talkedTo.get());
                }
                return skipping.map(ScreenSelection.Candidate::key);
            }
            var started = new Introduction(introduction.get(), talkedTo.get());
            // Registered before open because payload reads INTRODUCING while the screen is sent,
            // to let an introduction without buttons continue on close.
            INTRODUCING.put(player.getUUID(), started);
            var result = open(player, introduction.get(), false);
            if (result == ScreenOpenResult.OPENED || result == ScreenOpenResult.QUEUED) {
                talked(player, talkedTo.get());
                return introduction;
            }
            // The introduction could not be opened
            INTRODUCING.remove(player.getUUID(), started);
        }
        // Reached when there is no introduction, or when the introduction failed to open: the best
        // candidate is then opened as usual.
        var best = ScreenSelection.select(candidates);
        best.ifPresent(c -> {
            var result = open(player, c.key(), false);
            if (talkedTo.isPresent()
                    && (result == ScreenOpenResult.OPENED || result == ScreenOpenResult.QUEUED)) {
                talked(player, talkedTo.get());
            }
        });
        return best.map(ScreenSelection.Candidate::key);
    }

    /**
     * Marks the NPC as talked to by the player at the current game time.
     */
    private static void talked(ServerPlayer player, ResourceKey<NpcDefinition> npc) {
        MinecraftServer server = player.level().getServer();
        StoryState.get(server).existingNpc(npc.identifier())
                .ifPresent(state -> state.markTalked(player.getUUID(), server.overworld().getGameTime()));
    }

    /**
     * The introduction an interaction with this NPC would open, or none when there is none, when
     * the player finished it or has it pending already, or when it cannot be shown.
     */
    public static Optional<ResourceKey<ScreenDefinition>> pendingIntroduction(
            ServerPlayer player,
            ResourceKey<NpcDefinition> npc
    ) {
        MinecraftServer server = player.level().getServer();
        Optional<ResourceKey<ScreenDefinition>> key = server
                .registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(npc)
                .flatMap(NpcDefinition::introduction);
        if (key.isEmpty()) return Optional.empty();
        Optional<ScreenDefinition> def = screen(server, key.get());
        if (def.isEmpty()) return Optional.empty();
        StoryPlayerData data = StoryState.get(server).player(player.getUUID());
        // The same checks as open without force, so a returned introduction is expected to open
        // unless the client cannot show screens.
        if (data.hasFinishedScreen(key.get()) || data.pendingScreens().contains(key.get())) return Optional.empty();
        if (!StoryDialogs.holds(def.get().condition(), player)) return Optional.empty();
        if (speakerIsDead(server, def.get())) return Optional.empty();
        if (playable(def.get(), player).isEmpty()) return Optional.empty();
        return key;
    }

    /**
     * True when the screen is the introduction of some NPC.
     */
    static boolean isIntroduction(MinecraftServer server, ResourceKey<ScreenDefinition> screen) {
        // Scans every registered NPC on each call.
        for (var npc : server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY)) {
            if (npc.introduction().filter(screen::equals).isPresent()) return true;
        }
        return false;
    }

    /**
     * Finishes the root screen of a chain when it finishes on end or is an introduction.
     */
    private static void endRoot(ServerPlayer player, StoryPlayerData data, ResourceKey<ScreenDefinition> root) {
        MinecraftServer server = player.level().getServer();
        Optional<ScreenDefinition> def = screen(server, root);
        // Introductions always count as finished once their chain ends, so pendingIntroduction
        // never offers them again.
        if (def.isPresent() && (def.get().finishOnEnd() || isIntroduction(server, root))) finish(player, data, root);
    }

    /**
     * Queues the screen and opens it when the player is free.
     */
    public static ScreenOpenResult open(ServerPlayer player, ResourceKey<ScreenDefinition> key, boolean force) {
        MinecraftServer server = player.level().getServer();
        Optional<ScreenDefinition> found = screen(server, key);
        if (found.isEmpty()) {
            LibWoverStory.C.LOG.debug("Screen {} is not registered", key.identifier());
            return ScreenOpenResult.SKIPPED_UNKNOWN;
        }
        ScreenDefinition def = found.get();
        if (speakerIsDead(server, def)) return ScreenOpenResult.SKIPPED_DEAD_SPEAKER;
        StoryPlayerData data = StoryState.get(server).player(player.getUUID());
        // With force, the condition and the finished or already-pending checks are skipped.
        // Unknown screens, dead speakers, screens without a playable page and clients that cannot
        // show screens are still refused.
        if (!force) {
            if (!StoryDialogs.holds(def.condition(), player)) return ScreenOpenResult.SKIPPED_CONDITION;
            if (data.hasFinishedScreen(key) || data.pendingScreens().contains(key)) return ScreenOpenResult.SKIPPED_FINISHED;
        }
        if (playable(def, player).isEmpty()) return ScreenOpenResult.SKIPPED_NO_PAGE;
        if (!StoryDialogs.sender().canSend(player)) {
            LibWoverStory.C.LOG.debug("{} cannot show screens, skipping {}", player.getPlainTextName(), key.identifier());
            return ScreenOpenResult.SKIPPED_NO_CLIENT;
        }
        data.addPendingScreen(key);
        // The key is added to pending before the session check, so a busy player still gets it
        // later. After sendNext, an earlier pending screen may be the one that opened, which makes
        // this screen QUEUED rather than OPENED.
        if (StoryDialogs.hasSession(player.getUUID())) return ScreenOpenResult.QUEUED;
        StoryDialogs.sendNext(player);
        Optional<StoryDialogs.Session> session = StoryDialogs.session(player.getUUID());
        return session.isPresent() && session.get().run().screen().equals(key)
                ? ScreenOpenResult.OPENED
                : ScreenOpenResult.QUEUED;
    }

    /**
     * Opens the next pending screen when the player is free, dropping pending screens that cannot
     * be shown any more.
     *
     * @return whether a screen has been opened
     */
    public static boolean sendNext(ServerPlayer player) {
        UUID id = player.getUUID();
        if (StoryDialogs.hasSession(id)) return false;
        MinecraftServer server = player.level().getServer();
        StoryPlayerData data = StoryState.get(server).player(id);
        // Iterates over a copy because removePendingScreen changes the list during the loop.
        // Pending screens are only rechecked for registration, speaker and playable pages, not for
        // their own condition or finished state. When the client cannot show screens, the first
        // showable one stays pending and nothing further is dropped.
        for (var key : new ArrayList<>(data.pendingScreens())) {
            Optional<ScreenDefinition> screen = screen(server, key);
            if (screen.isEmpty()
                    || speakerIsDead(server, screen.get())
                    || playable(screen.get(), player).isEmpty()) {
                data.removePendingScreen(key);
                continue;
            }
            if (!StoryDialogs.sender().canSend(player)) {
                LibWoverStory.C.LOG.debug("{} cannot show screens, keeping {} pending", player.getPlainTextName(), key.identifier());
                return false;
            }
            // A screen opened here takes the origin installed by an enclosing withOrigin, for
            // example Origin.after an introduction while npcInteract runs. Without one, the origin
            // is NONE.
            send(player, data, key, screen.get(), key, ORIGINS.getOrDefault(id, Origin.NONE));
            return true;
        }
        return false;
    }

    private static void send(
            ServerPlayer player,
            StoryPlayerData data,
            ResourceKey<ScreenDefinition> key,
            ScreenDefinition def,
            ResourceKey<ScreenDefinition> root,
            Origin origin
    ) {
        withOrigin(player, origin, () -> {
            sendWithOrigin(player, key, def, root, origin);
            return null;
        });
    }

    private static void sendWithOrigin(
            ServerPlayer player,
            ResourceKey<ScreenDefinition> key,
            ScreenDefinition def,
            ResourceKey<ScreenDefinition> root,
            Origin origin
    ) {
        MinecraftServer server = player.level().getServer();
        List<ScreenPage> pages = playable(def, player);
        int id = StoryDialogs.nextSessionId();
        // Opening a screen with a speaker counts as a visit and as talking to that NPC, whatever
        // triggered the screen.
        def.speaker().ifPresent(speaker -> {
            Visits.onScreen(server, player, speaker.identifier());
            talked(player, speaker);
        });
        Set<String> ids = new LinkedHashSet<>();
        var session = new StoryDialogs.Session(
                id,
                new Run(key, root, 0, origin),
                ids,
                StoryDialogs.Pages.of(pages)
        );
        // The session is registered before the first page's effects run. An effect that opens
        // another screen then finds the player busy, so open queues that screen instead of sending
        // it over this one.
        StoryDialogs.putSession(player.getUUID(), session);
        converse(player, def);
        reachPages(player, session, def, 0);
        List<Component> texts = StoryTexts.resolve(
                pages.stream().map(ScreenPage::text).toList(),
                player,
                speakerId(def)
        );
        SHOWN_PAGES.computeIfAbsent(player.getUUID(), u -> new ConcurrentHashMap<>())
                .put(key, new Shown(texts, origin));
        // The options sent now are stored so that onPage only sends the buttons again when
        // reaching the last page actually changed them.
        var payload = payload(player, session.run(), def, id, texts, ids, false, 0);
        session.pages().sentOptions(payload.options());
        StoryDialogs.sender().send(player, payload);
    }

    /**
     * Runs the effects of every page up to {@code page} that has not been reached yet, and marks
     * the screen shown once all of its pages are reached.
     *
     * @return whether anything new has been reached
     */
    private static boolean reachPages(
            ServerPlayer player,
            StoryDialogs.Session session,
            ScreenDefinition def,
            int page
    ) {
        // reach returns only pages not reached before, so each page's effects run at most once per
        // session. The screen is marked shown only when the last page has been reached.
        List<ScreenPage> reached = session.pages().reach(page);
        if (reached.isEmpty()) return false;
        MinecraftServer server = player.level().getServer();
        var ctx = new StoryEffectContext(session.run().screen(), def.speaker(), server);
        for (var p : reached) runEffects(p.effects(), player, ctx);
        if (session.pages().complete()) {
            StoryState.get(server).player(player.getUUID()).markScreenShown(session.run().screen());
        }
        return true;
    }

    private static void reachAllPages(ServerPlayer player, StoryDialogs.Session session, ScreenDefinition def) {
        reachPages(player, session, def, session.pages().pages().size() - 1);
    }

    /**
     * The player flipped the page, runs the effects of every page up to it and shows the buttons
     * once the last page is met.
     */
    public static void onPage(ServerPlayer player, StoryDialogs.Session session, int page) {
        var pages = session.pages();
        // Rejects pages out of range and pages behind the furthest one already reached. Flipping
        // back therefore never reruns effects or resends buttons.
        if (page < 0 || page >= pages.pages().size() || page < pages.reached()) {
            LibWoverStory.C.LOG.debug("Ignoring page {} of {} for {}", page, session.run().screen().identifier(), player.getPlainTextName());
            return;
        }
        Optional<ScreenDefinition> found = screen(player.level().getServer(), session.run().screen());
        if (found.isEmpty()) return;
        if (!reachPages(player, session, found.get(), page) || !pages.complete()) return;
        // Only the session still open gets the buttons, and only when they changed
        Optional<StoryDialogs.Session> open = StoryDialogs.session(player.getUUID());
        // Compared by identity: a session that has already been replaced for this player gets no
        // buttons, even when it shows the same screen.
        if (open.isEmpty() || open.get() != session) return;
        List<Component> texts = Optional.ofNullable(SHOWN_PAGES.get(player.getUUID()))
                .map(m -> m.get(session.run().screen()))
                .map(Shown::texts)
                .orElse(null);
        if (texts == null) return;
        Set<String> ids = new LinkedHashSet<>();
        var payload = payload(player, session.run(), found.get(), session.id(), texts, ids, false, session.run().view());
        // The options are compared with the last ones sent. Unchanged buttons are not sent a
        // second time.
        if (payload.options().equals(pages.sentOptions())) return;
        session.buttons().clear();
        session.buttons().addAll(ids);
        pages.sentOptions(payload.options());
        StoryDialogs.sender().send(player, payload);
    }

    /**
     * Opens a screen again at the end of its pages, in the given view of its buttons. The pages
     * and origin shown before are reused when there are any.
     */
    private static boolean reopen(
            ServerPlayer player,
            ResourceKey<ScreenDefinition> key,
            ResourceKey<ScreenDefinition> root,
            int view,
            Origin fallback
    ) {
        MinecraftServer server = player.level().getServer();
        Optional<ScreenDefinition> found = screen(server, key);
        // A screen cannot be reopened while the player has a session. Every caller removes the
        // current session first.
        if (found.isEmpty()
                || speakerIsDead(server, found.get())
                || StoryDialogs.hasSession(player.getUUID())
                || !StoryDialogs.sender().canSend(player)) {
            return false;
        }
        ScreenDefinition def = found.get();
        // Cached pages and origin win over the fallback, so a screen shows the same texts as when
        // it was first opened, even if page conditions have changed since.
        var shownPages = SHOWN_PAGES.get(player.getUUID());
        var shown = shownPages == null ? null : shownPages.get(key);
        Origin origin = shown == null ? fallback : shown.origin();
        List<Component> texts = shown == null ? null : shown.texts();
        if (texts == null) {
            List<ScreenPage> pages = withOrigin(player, origin, () -> playable(def, player));
            if (pages.isEmpty()) return false;
            texts = StoryTexts.resolve(
                    pages.stream().map(ScreenPage::text).toList(),
                    player,
                    speakerId(def)
            );
        }
        int id = StoryDialogs.nextSessionId();
        Set<String> ids = new LinkedHashSet<>();
        // Clamps the requested view to 0..views-1. For example, view 3 with 2 views shows view 1,
        // and a negative view shows 0.
        int shownView = Math.max(0, Math.min(
                view,
                StoryButtons.views(player, key, def.closeable()).size() - 1
        ));
        Run run = new Run(key, root, shownView, origin);
        StoryDialogs.putSession(
                player.getUUID(),
                new StoryDialogs.Session(id, run, ids)
        );
        converse(player, def);
        // Reopening starts at the end of the pages, so the screen counts as shown straight away.
        StoryState.get(server).player(player.getUUID()).markScreenShown(key);
        StoryDialogs.sender().send(
                player,
                payload(
                        player, run, def, id,
                        shownView == 0 || texts.isEmpty()
                                ? texts
                                : List.of(texts.get(texts.size() - 1)),
                        ids,
                        true,
                        shownView
                )
        );
        return true;
    }

    private static void converse(ServerPlayer player, ScreenDefinition def) {
        if (def.speaker().isPresent()) {
            Conversations.begin(player.level().getServer(), player, def.speaker().get().identifier());
        } else {
            Conversations.end(player.getUUID());
        }
    }

    private static OpenDialogPayload payload(
            ServerPlayer player,
            Run run,
            ScreenDefinition def,
            int session,
            List<Component> pages,
            Set<String> ids,
            boolean atEnd,
            int view
    ) {
        ResourceKey<ScreenDefinition> key = run.screen();
        MinecraftServer server = player.level().getServer();
        Optional<NpcDefinition> npc = def.speaker()
                .flatMap(s -> server.registryAccess()
                        .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                        .getOptional(s));
        StoryPlayerData data = StoryState.get(server).player(player.getUUID());
        List<OpenDialogPayload.Option> options = new ArrayList<>();
        var views = StoryButtons.views(player, key, def.closeable());
        // A view past the last one is clamped to the last view.
        for (var e : views.get(Math.min(view, views.size() - 1))) {
            options.add(new OpenDialogPayload.Option(
                    e.getKey().toString(),
                    StoryTexts.resolve(e.getValue().text(), player, speakerId(def)),
                    StoryButtons.asked(data, key, e.getKey(), e.getValue()),
                    ButtonIcons.of(
                            server,
                            data.quests(),
                            key,
                            ResourceKey.create(ButtonRegistry.BUTTON_REGISTRY, e.getKey()),
                            e.getValue()
                    )
            ));
            ids.add(e.getKey().toString());
        }
        // A screen without buttons and with a back screen offers the way back instead
        boolean back = def.back().isPresent() && options.isEmpty();
        // An introduction without buttons continues its conversation when closed
        Introduction introducing = INTRODUCING.get(player.getUUID());
        // Compared with the root, not the screen. Every screen in a chain that started from the
        // introduction continues on close as long as it has no buttons and no back screen.
        boolean continues = !back
                && options.isEmpty()
                && introducing != null
                && introducing.screen().equals(run.root());
        // Exit buttons go after the buttons that change the view
        var exits = options.stream().filter(o -> o.icon() == OpenDialogPayload.OptionIcon.EXIT).toList();
        options.removeAll(exits);
        if (view < views.size() - 1) {
            options.add(new OpenDialogPayload.Option("!more",
                    Component.translatable("wover.story.dialog.more")));
        }
        if (view > 0) {
            options.add(new OpenDialogPayload.Option("!back",
                    Component.translatable("wover.story.dialog.back"),
                    false,
                    OpenDialogPayload.OptionIcon.BACK));
        }
        options.addAll(exits);
        // The screen's own close text, else the way back, else the continuation of an introduction
        Optional<Component> closeText = def.close()
                .map(c -> StoryTexts.resolve(c, player, speakerId(def)))
                .or(() -> back ? Optional.of(Component.translatable("wover.story.dialog.back")) : Optional.empty())
                .or(() -> continues ? Optional.of(Component.translatable("wover.story.dialog.close")) : Optional.empty());
        return new OpenDialogPayload(
                session,
                key.identifier(),
                def.speaker().map(ResourceKey::identifier),
                def.speaker().map(s -> new NpcKeyImpl(s).name()),
                npc.flatMap(n -> n.appearance().portrait()),
                def.background(),
                def.background().flatMap(b -> def.backgroundSparkles()),
                def.title().map(t -> StoryTexts.resolve(t, player, speakerId(def))),
                pages,
                options,
                def.closeable(),
                def.pause(),
                back || continues,
                atEnd,
                npc.flatMap(NpcDefinition::title).map(Component::translatable),
                closeText,
                back
                        ? OpenDialogPayload.OptionIcon.BACK
                        : continues ? OpenDialogPayload.OptionIcon.NONE : OpenDialogPayload.OptionIcon.EXIT
        );
    }

    public static void onResult(ServerPlayer player, StoryDialogs.Session session, DialogResultPayload payload) {
        Run run = session.run();
        MinecraftServer server = player.level().getServer();
        Optional<ScreenDefinition> found = screen(server, run.screen());
        if (found.isEmpty()) {
            end(player, session, run, false);
            return;
        }
        ScreenDefinition def = found.get();
        converse(player, def);
        // All pages count as reached once the dialog answers
        reachAllPages(player, session, def);
        if (payload.option().isPresent()) {
            String option = payload.option().get();
            // !more and !back are reserved ids for view changes. They are handled before button
            // ids are looked up.
            if ("!more".equals(option) || "!back".equals(option)) {
                changeView(player, session, run, def, "!more".equals(option));
            } else {
                choose(player, session, run, def, option);
            }
        } else if (payload.back() && def.back().isPresent() && session.buttons().isEmpty()) {
            // A screen without buttons can only go back
            StoryState.get(server).player(player.getUUID()).removePendingScreen(run.screen());
            StoryDialogs.removeSession(player.getUUID(), session);
            if (reopen(player, def.back().get(), run.root(), 0, Origin.NONE)) return;
            end(player, session, run, false);
        } else if (def.closeable() || session.buttons().isEmpty()) {
            // Reached on a close of a closeable screen, or of any screen without buttons. onClose
            // effects run before the chain ends.
            runEffects(def.onClose(), player, new StoryEffectContext(run.screen(), def.speaker(), server));
            end(player, session, run, false, true);
        } else {
            // A screen with buttons that is not closeable stays open
            LibWoverStory.C.LOG.debug("Ignoring the close of {}, it is not closeable", run.screen().identifier());
            // A non-closeable screen with buttons is shown again, or the next pending screen opens
            // instead.
            resend(player, session);
        }
    }

    /**
     * Shows the next view of buttons, or the first one when going back.
     */
    private static void changeView(ServerPlayer player, StoryDialogs.Session session, Run run, ScreenDefinition def, boolean more) {
        var views = StoryButtons.views(player, run.screen(), def.closeable());
        // !more at the last view stays on that view, and !back always returns to view 0, not to
        // the previous view.
        int view = more
                ? run.view() < views.size() - 1 ? run.view() + 1 : run.view()
                : 0;
        StoryDialogs.removeSession(player.getUUID(), session);
        if (!reopen(player, run.screen(), run.root(), view, run.origin())) resend(player, session);
    }

    private static void choose(ServerPlayer player, StoryDialogs.Session session, Run run, ScreenDefinition def, String optionId) {
        MinecraftServer server = player.level().getServer();
        // Only ids offered at the last send are valid, and of them only the ones this player still
        // has a button for
        Identifier id = session.buttons().contains(optionId) ? Identifier.tryParse(optionId) : null;
        ButtonDefinition button = id == null
                ? null
                : server.registryAccess()
                    .lookupOrThrow(ButtonRegistry.BUTTON_REGISTRY)
                    .getValue(ButtonRegistry.createKey(id));
        boolean available = button != null && StoryButtons.views(player, run.screen(), def.closeable())
                .stream().anyMatch(view -> view.stream().anyMatch(e -> e.getKey().equals(id)));
        if (!available) {
            LibWoverStory.C.LOG.debug("Button {} of {} is not available", optionId, run.screen().identifier());
            StoryDialogs.removeSession(player.getUUID(), session);
            // An unavailable choice shows the same screen and view again rather than ending the
            // dialog.
            if (!reopen(player, run.screen(), run.root(), run.view(), run.origin())) resend(player, session);
            return;
        }
        StoryPlayerData data = StoryState.get(server).player(player.getUUID());
        StoryEffectContext ctx = new StoryEffectContext(run.screen(), def.speaker(), server);
        // markButtonChosen reports whether this is the first choice of this button on this screen
        // for the player.
        boolean first = data.markButtonChosen(run.screen(), ButtonRegistry.createKey(id));
        QuestMarkers.dirty(player);
        // Effects run on the first choice, or on every choice of a button that is kept
        if (first || button.afterChosen() == ButtonAfterChosen.KEEP) runEffects(button.effects(), player, ctx);
        // Only an available speaker remembers the choice
        def.speaker().ifPresent(speaker -> {
            NpcState state = StoryState.get(server).npc(speaker);
            if (state.isAvailable()) {
                // The id of the chosen button is stored as given by the client, after validation
                // above.
                state.remember(MemoryScope.PLAYER, player.getUUID(), memoryKey(run.screen()), MemoryValue.of(optionId));
            }
        });
        StoryCriteria.BUTTON_CHOICE.trigger(player, run.screen(), ButtonRegistry.createKey(id));
        ButtonLeadsTo leads = button.leadsTo();
        if (leads instanceof ButtonLeadsTo.Screen to) {
            // The button becomes the origin of the following screen
            follow(player, session, run, to.screen(), Origin.chosen(run.screen(), ButtonRegistry.createKey(id)));
        } else if (leads instanceof ButtonLeadsTo.BackTo backTo) {
            data.removePendingScreen(run.screen());
            StoryDialogs.removeSession(player.getUUID(), session);
            // A back screen reopens at view 0. Its cached origin from an earlier showing is reused
            // when it has one.
            if (!reopen(player, backTo.screen(), run.root(), 0, Origin.NONE)) {
                end(player, session, run, false);
            }
        } else if (leads instanceof ButtonLeadsTo.BackToBeginning) {
            restart(player, session, run);
        } else if (leads instanceof ButtonLeadsTo.OpenShop) {
            def.speaker().ifPresent(speaker -> Trading.open(player, speaker));
            end(player, session, run, false);
        } else if (leads instanceof ButtonLeadsTo.Close close) {
            runEffects(def.onClose(), player, ctx);
            // Only a Close button can finish the root explicitly. Like a plain close, it lets an
            // introduction continue into the NPC's starting screens.
            end(player, session, run, close.finish(), true);
        }
    }

    /**
     * Opens the screen a button leads to, or ends the conversation when it cannot be shown.
     */
    private static void follow(
            ServerPlayer player,
            StoryDialogs.Session session,
            Run run,
            ResourceKey<ScreenDefinition> target,
            Origin origin
    ) {
        MinecraftServer server = player.level().getServer();
        StoryPlayerData data = StoryState.get(server).player(player.getUUID());
        Optional<ScreenDefinition> found = screen(server, target);
        // The current screen is taken off pending and its session removed before the target is
        // checked, so a target that cannot be shown ends the chain.
        data.removePendingScreen(run.screen());
        StoryDialogs.removeSession(player.getUUID(), session);
        if (found.isEmpty()
                || speakerIsDead(server, found.get())
                || withOrigin(player, origin, () -> playable(found.get(), player)).isEmpty()) {
            finishConversation(player, session, run, false);
            return;
        }
        data.addPendingScreen(target);
        // The target keeps the chain's root, so endRoot and the introduction continuation later
        // apply to the screen the chain started with.
        send(player, data, target, found.get(), run.root(), origin);
    }

    /**
     * All screens that start whenever this one does, on the same trigger. When the screen has no
     * triggers of its own, interacting with its speaker counts as its trigger.
     */
    static Set<ResourceKey<ScreenDefinition>> siblings(ServerPlayer player, ResourceKey<ScreenDefinition> root) {
        MinecraftServer server = player.level().getServer();
        Set<ResourceKey<ScreenDefinition>> result = new LinkedHashSet<>();
        Optional<ScreenDefinition> found = screen(server, root);
        if (found.isEmpty()) return result;
        // A screen without triggers of its own is treated as triggered by interacting with its
        // speaker.
        List<StoryTrigger> own = new ArrayList<>(found.get().triggers());
        if (own.isEmpty()) {
            found.get().speaker().ifPresent(s -> own.add(
                    new NpcInteractTrigger(s)
            ));
        }
        for (var e : server.registryAccess().lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY).entrySet()) {
            for (var t : e.getValue().triggers()) {
                if (own.stream().anyMatch(o -> startsTogether(player, o, t))) {
                    result.add(e.getKey());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Whether two triggers start together: equal triggers, or interactions with the same NPC where
     * the item the other one asks to carry, if any, is held by the player.
     */
    private static boolean startsTogether(
            ServerPlayer player,
            StoryTrigger own,
            StoryTrigger other
    ) {
        if (own.equals(other)) return true;
        if (!(own instanceof NpcInteractTrigger a)
                || !(other instanceof NpcInteractTrigger b)) {
            return false;
        }
        if (!a.npc().equals(b.npc())) return false;
        // Only the carried item of the other trigger is checked, against what the player holds.
        // Any item the own trigger asks for is not considered.
        return b.carrying().map(c -> c.isIn(player)).orElse(true);
    }

    /**
     * Ends the current chain and opens the best sibling screen of its root that is not pending.
     */
    private static void restart(ServerPlayer player, StoryDialogs.Session session, Run run) {
        MinecraftServer server = player.level().getServer();
        StoryPlayerData data = StoryState.get(server).player(player.getUUID());
        data.removePendingScreen(run.screen());
        StoryDialogs.removeSession(player.getUUID(), session);
        endRoot(player, data, run.root());
        forgetIntroduction(player, run.root());
        forgetShown(player, run.screen());
        // Siblings already pending are left out so the restart does not open a screen that is
        // waiting anyway. The chosen sibling starts a new chain as its own root, with no origin.
        var best = ScreenSelection.select(candidates(player, siblings(player, run.root())).stream()
                .filter(c -> !data.pendingScreens().contains(c.key()))
                .toList());
        if (best.isPresent()) {
            Optional<ScreenDefinition> def = screen(server, best.get().key());
            if (def.isPresent() && StoryDialogs.sender().canSend(player)) {
                data.addPendingScreen(best.get().key());
                send(player, data, best.get().key(), def.get(), best.get().key(), Origin.NONE);
                return;
            }
        }
        finishConversation(player, session, run, false);
    }

    private static void forgetShown(ServerPlayer player, ResourceKey<ScreenDefinition> screen) {
        Map<ResourceKey<ScreenDefinition>, Shown> shown = SHOWN_PAGES.get(player.getUUID());
        if (shown != null) shown.remove(screen);
    }

    /**
     * Shows the screen of the session again when it is still the first pending one, else opens the
     * next pending screen or ends the dialog.
     */
    private static void resend(ServerPlayer player, StoryDialogs.Session session) {
        StoryDialogs.removeSession(player.getUUID(), session);
        Run run = session.run();
        List<ResourceKey<ScreenDefinition>> pending = StoryState.get(player.level().getServer())
                .player(player.getUUID())
                .pendingScreens();
        // The screen is only shown again when it is still first in line. Otherwise the next
        // pending screen gets its turn. When nothing opens, the conversation ends and the client
        // dialog is closed.
        if (pending.isEmpty()
                || !pending.get(0).equals(run.screen())
                || !reopen(player, run.screen(), run.root(), run.view(), run.origin())) {
            StoryDialogs.sendNext(player);
            if (!StoryDialogs.hasSession(player.getUUID())) {
                Conversations.end(player.getUUID());
                StoryDialogs.sender().end(player, session.id());
            }
        }
    }

    private static void end(ServerPlayer player, StoryDialogs.Session session, Run run, boolean finish) {
        end(player, session, run, finish, false);
    }

    /**
     * @param goOn whether the starting screens of the NPC follow right away when the root was an
     *             introduction
     */
    private static void end(ServerPlayer player, StoryDialogs.Session session, Run run, boolean finish, boolean goOn) {
        MinecraftServer server = player.level().getServer();
        StoryPlayerData data = StoryState.get(server).player(player.getUUID());
        // The session and the pending entry are dropped before the continuation below, so
        // npcInteract sees a free player and its screens open at once.
        StoryDialogs.removeSession(player.getUUID(), session);
        data.removePendingScreen(run.screen());
        QuestMarkers.dirty(player);
        // An explicit finish finishes the root unconditionally. Otherwise the root is only
        // finished if it finishes on end or is an introduction.
        if (finish) finish(player, data, run.root());
        else endRoot(player, data, run.root());
        Optional<Introduction> introduction = forgetIntroduction(player, run.root());
        // After an introduction, the starting screens of the introduced NPC follow
        if (goOn && introduction.isPresent() && StoryDialogs.sender().canSend(player)) {
            withOrigin(player, Origin.after(introduction.get().screen()), () -> StoryTriggerEngine.npcInteract(
                    player,
                    NpcKeys.npc(introduction.get().npc().identifier()),
                    StoryTriggerEngine.Phase.STARTING_SCREENS_ONLY
            ));
        }
        // ended is true because the root and the introduction were already handled above. When a
        // starting screen opened, finishConversation finds a session and leaves the client dialog
        // open.
        finishConversation(player, session, run, true);
    }

    /**
     * Forgets the introduction in progress when its screen is the given root.
     */
    private static Optional<Introduction> forgetIntroduction(ServerPlayer player, ResourceKey<ScreenDefinition> root) {
        var introduction = INTRODUCING.get(player.getUUID());
        if (introduction != null && introduction.screen().equals(root)) {
            INTRODUCING.remove(player.getUUID(), introduction);
            return Optional.of(introduction);
        }
        return Optional.empty();
    }

    /**
     * Ends the conversation of a session, then opens the next pending screen or closes the dialog.
     */
    private static void finishConversation(ServerPlayer player, StoryDialogs.Session session, Run run, boolean ended) {
        // Callers that did not go through end still need the root finished where due and the
        // introduction forgotten.
        if (!ended) {
            MinecraftServer server = player.level().getServer();
            StoryPlayerData data = StoryState.get(server).player(player.getUUID());
            endRoot(player, data, run.root());
            forgetIntroduction(player, run.root());
        }
        forgetShown(player, run.screen());
        StoryDialogs.sendNext(player);
        if (!StoryDialogs.hasSession(player.getUUID())) {
            Conversations.end(player.getUUID());
            StoryDialogs.sender().end(player, session.id());
        }
    }

    static void finish(ServerPlayer player, StoryPlayerData data, ResourceKey<ScreenDefinition> root) {
        // Screen listeners are only removed the first time the root becomes finished. A repeated
        // finish does nothing.
        if (data.markScreenFinished(root)) StoryTriggerEngine.removeScreenListeners(player, root);
    }

    /**
     * For a screen with identifier example:intro the key is "screen:example:intro". An NPC's
     * player memory of a chosen button is stored under it.
     */
    public static String memoryKey(ResourceKey<ScreenDefinition> screen) {
        return "screen:" + screen.identifier();
    }

    private static void runEffects(List<StoryEffect> effects, ServerPlayer player, StoryEffectContext ctx) {
        for (var effect : effects) {
            // A failing effect is logged and the remaining effects still run. Only runtime
            // exceptions are caught.
            try {
                effect.apply(player, ctx);
            } catch (RuntimeException e) {
                LibWoverStory.C.LOG.error("An effect of screen " + ctx.screen().identifier() + " failed", e);
            }
        }
    }
}
