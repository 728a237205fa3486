package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.ScreenPage;
import de.seltavel.wover.story.impl.net.DialogEndPayload;
import de.seltavel.wover.story.impl.net.DialogPagePayload;
import de.seltavel.wover.story.impl.net.DialogResultPayload;
import de.seltavel.wover.story.impl.net.OpenDialogPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.NetworkRegistry;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.advancements.predicates.entity.EntityPredicate;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.jetbrains.annotations.ApiStatus;

/**
 * The server side of dialog delivery: which player is in which {@link Session}, where open
 * requests go, and the two ways back in (the dialog's answer and the "next page" request).
 * <p>
 * The {@link Sender} can be swapped with {@link #setSender}.
 */
@ApiStatus.Internal
public final class StoryDialogs {
    /** How dialogs get onto a client. */
    public interface Sender {
        /** Whether the client can receive dialogs. */
        boolean canSend(ServerPlayer player);

        void send(ServerPlayer player, OpenDialogPayload payload);

        /** Tear down a dialog on the client. */
        default void end(ServerPlayer player, int session) {
        }
    }

    /** The default path over {@link NetworkRegistry}. */
    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(ServerPlayer player) {
            return NetworkRegistry.canSend(player, StoryMessages.OPEN_DIALOG);
        }

        @Override
        public void send(ServerPlayer player, OpenDialogPayload payload) {
            NetworkRegistry.sendToClient(player, StoryMessages.OPEN_DIALOG, payload);
        }

        @Override
        public void end(ServerPlayer player, int session) {
            // Sent only if the client can receive DIALOG_END; otherwise the end is skipped without
            // notice.
            if (NetworkRegistry.canSend(player, StoryMessages.DIALOG_END)) {
                NetworkRegistry.sendToClient(player, StoryMessages.DIALOG_END, new DialogEndPayload(session));
            }
        }
    };

    /**
     * One dialog as the server knows it: its id, its run, its buttons and its text pages.
     */
    public record Session(int id, StoryScreens.Run run, Set<String> buttons, Pages pages) {
        /**
         * Without pages the session gets Pages.done(), which is already complete.
         */
        public Session(int id, StoryScreens.Run run, Set<String> buttons) {
            this(id, run, buttons, Pages.done());
        }
    }

    /**
     * The text pages of a dialog and how far they have been sent.
     */
    public static final class Pages {
        private final List<ScreenPage> pages;
        private int reached;
        /// The option set last sent to the client.
        private List<OpenDialogPayload.Option> sentOptions = List.of();

        private Pages(List<ScreenPage> pages, int reached) {
            // Copied, so later changes to the caller's list can't shift the pages; List.copyOf
            // rejects null elements.
            this.pages = List.copyOf(pages);
            this.reached = reached;
        }

        public static Pages of(List<ScreenPage> pages) {
            return new Pages(pages, 0);
        }

        /// Nothing left to show.
        public static Pages done() {
            return new Pages(List.of(), 0);
        }

        public List<ScreenPage> pages() {
            return pages;
        }

        public int reached() {
            return reached;
        }

        public boolean complete() {
            return reached >= pages.size();
        }

        /// Move the frontier so that `page` is the last sent one, and hand back what is new.
        List<ScreenPage> reach(int page) {
            // Example with 5 pages and reached at 2: reach(3) returns pages 2 and 3 and sets
            // reached to 4, reach(3) or reach(1) afterwards return nothing, and reach(9) is capped
            // at 5. A negative page returns nothing, and so does Integer.MAX_VALUE, since page + 1
            // wraps to a negative number.
            int to = Math.min(page + 1, pages.size());
            if (to <= reached) {
                return List.of();
            }
            // The result is a view of the immutable copy, so it stays valid after later calls.
            List<ScreenPage> result = pages.subList(reached, to);
            reached = to;
            return result;
        }

        List<OpenDialogPayload.Option> sentOptions() {
            return sentOptions;
        }

        void sentOptions(List<OpenDialogPayload.Option> options) {
            this.sentOptions = List.copyOf(options);
        }
    }

    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static volatile Sender sender = NETWORK;

    private StoryDialogs() {
    }

    /// Ids don't repeat, so an old answer can't hit a new dialog.
    static int nextSessionId() {
        // getAndIncrement is atomic, so concurrent callers never get the same id; the first id is
        // 1.
        return NEXT_ID.getAndIncrement();
    }

    static boolean hasSession(UUID player) {
        return SESSIONS.containsKey(player);
    }

    static void putSession(UUID player, Session session) {
        SESSIONS.put(player, session);
    }

    /// Removes the session only if it is still the player's current one.
    static boolean removeSession(UUID player, Session session) {
        // The two-argument remove compares the mapped session with equals, so a session that has
        // finished cannot evict a newer one the player opened since.
        return SESSIONS.remove(player, session);
    }

    static Sender sender() {
        return sender;
    }

    public static void setSender(Sender sender) {
        // Null restores the network sender, so sender() never returns null.
        StoryDialogs.sender = sender == null ? NETWORK : sender;
    }

    /// The dialog a player currently has open, if any.
    public static Optional<Session> session(UUID player) {
        return Optional.ofNullable(SESSIONS.get(player));
    }

    /// Forget everything.
    public static void clearSessions() {
        SESSIONS.clear();
        StoryScreens.clear();
        StoryButtons.clear();
        Conversations.clear();
    }

    /**
     * Whether every condition of a button or screen holds for this player.
     * <p>
     * They are loot conditions, tested with the player as the entity. An empty list holds.
     */
    public static boolean holds(List<LootItemCondition> conditions, ServerPlayer player) {
        // An empty list holds without building a loot context.
        if (conditions.isEmpty()) return true;
        LootContext context = EntityPredicate.createContext(player, player);
        // Stops at the first failing condition, so later conditions are not tested.
        for (LootItemCondition condition : conditions) {
            if (!condition.test(context)) return false;
        }
        return true;
    }


    /**
     * Show the player whatever is next for them.
     *
     * @return whether anything was sent
     */
    public static boolean sendNext(ServerPlayer player) {
        return StoryScreens.sendNext(player);
    }

    /// The player answered; answers for other sessions are ignored.
    public static void onResult(ServerPlayer player, DialogResultPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        // Ids are compared, so an answer for a replaced or ended dialog that arrives late does
        // nothing.
        if (session == null || session.id() != payload.session()) {
            LibWoverStory.C.LOG.debug(
                    "Ignoring an answer of {} for session {}",
                    player.getPlainTextName(),
                    payload.session()
            );
            return;
        }
        StoryScreens.onResult(player, session, payload);
    }

    /// The player pressed "next" -> the next page goes out (see {@link StoryScreens#onPage}).
    public static void onPage(ServerPlayer player, DialogPagePayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        // Same stale-id check as onResult.
        if (session == null || session.id() != payload.session()) {
            LibWoverStory.C.LOG.debug(
                    "Ignoring a page of {} for session {}",
                    player.getPlainTextName(),
                    payload.session()
            );
            return;
        }
        StoryScreens.onPage(player, session, payload.page());
    }

    /// A player is back: the dialog they left behind is gone, and whatever is next is shown.
    public static void onJoin(ServerPlayer player) {
        // The leftover session, run and conversation are dropped before sendNext, so sendNext
        // starts from a player with no open dialog.
        SESSIONS.remove(player.getUUID());
        StoryScreens.forget(player.getUUID());
        Conversations.end(player.getUUID());
        StoryDialogs.sendNext(player);
    }

    /// A gone player must not hold on to a dialog (or its run).
    public static void onDisconnect(ServerPlayer player) {
        // Only the server-side state is cleared; sender.end is not called for the leaving player.
        SESSIONS.remove(player.getUUID());
        StoryScreens.forget(player.getUUID());
        Conversations.end(player.getUUID());
    }
}
