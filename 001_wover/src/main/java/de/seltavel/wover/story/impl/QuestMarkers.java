package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.ButtonAfterChosen;
import de.seltavel.wover.story.api.ButtonDefinition;
import de.seltavel.wover.story.api.ButtonSlot;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestProgress;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStatus;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenPage;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryPlayerData;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.effect.AdvanceQuestEffect;
import de.seltavel.wover.story.impl.effect.IfEffect;
import de.seltavel.wover.story.impl.effect.StartQuestEffect;
import de.seltavel.wover.story.impl.net.QuestMarkersPayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Computes the quest markers shown over the NPCs a player has met and sends them to the player
 * whenever they change.
 */
@ApiStatus.Internal
public final class QuestMarkers {
    /** Every player is re-checked once per this many ticks, staggered across players. */
    public static final int INTERVAL = 100;
    /** Ticks between a player being marked dirty and the update that follows. */
    public static final int DIRTY_DELAY = 10;

    /**
     * How marks reach a player; replaceable so the computation can run without a network.
     */
    public interface Sender {
        /** Whether the player can receive marks at all. */
        boolean canSend(ServerPlayer player);

        /**
         * Called only after canSend returned true for the same player in the same update.
         */
        void send(ServerPlayer player, QuestMarkersPayload marks);
    }

    /**
     * The default sender, which uses Fabric networking and the payload type of
     * QuestMarkersPayload.
     */
    public static final Sender NETWORK = new Sender() {
        @Override public boolean canSend(final ServerPlayer player) {
            return ServerPlayNetworking.canSend(player, QuestMarkersPayload.TYPE);
        }

        @Override public void send(final ServerPlayer player, final QuestMarkersPayload marks) {
            ServerPlayNetworking.send(player, marks);
        }
    };

    /**
     * Volatile, so a sender replaced on another thread is seen by the next tick.
     */
    private static volatile Sender sender = NETWORK;

    /**
     * The marks last sent to each player, per NPC, so unchanged marks are not sent again.
     */
    private static final Map<UUID, Map<Identifier, QuestMarkersPayload.Mark>> SENT = new ConcurrentHashMap<>();
    /** Players waiting for an update, with the tick at which it is due. */
    private static final Map<UUID, Long> DIRTY = new ConcurrentHashMap<>();

    /** How many screens past a quest button are followed when looking for quests it starts or finishes. */
    public static final int DEPTH = 2;

    private QuestMarkers() {}

    public static void setSender(@Nullable final Sender sender) {
        // Passing null restores the network sender.
        QuestMarkers.sender = sender == null ? NETWORK : sender;
    }

    /** Forgets the marks sent to every player and every pending update. */
    public static void clear() {
        SENT.clear();
        DIRTY.clear();
    }

    /**
     * Whether the picked screen has the lowest order among the given ones.
     */
    public static boolean isPlainGreeting(int pickedOrder, Collection<Integer> orders) {
        // Ties count as the plain greeting, and an empty collection gives true. Picked 0 among [0,
        // 5] is plain; picked 5 among [0, 5] is not.
        for (int order : orders) {
            if (order < pickedOrder) return false;
        }
        return true;
    }

    /** What the outlook computation needs to know about screens, conditions and quests. */
    public interface Reach {
        /**
         * Only the buttons the player still sees on that screen.
         */
        List<Map.Entry<Identifier, ButtonDefinition>> buttons(ResourceKey<ScreenDefinition> screen);

        /**
         * Empty when the screen is unknown or its condition does not hold.
         */
        Optional<ScreenDefinition> screen(ResourceKey<ScreenDefinition> screen);

        boolean holds(List<LootItemCondition> conditions);

        boolean canStart(ResourceKey<QuestDefinition> quest);

        boolean finishes(ResourceKey<QuestDefinition> quest);
    }

    /** The quests a set of effects would start, and those it would advance without naming a stage. */
    private record Touched(Set<ResourceKey<QuestDefinition>> starts, Set<ResourceKey<QuestDefinition>> advances) {
        /**
         * Linked sets drop duplicates and keep the order in which quests were found.
         */
        Touched() {
            this(new LinkedHashSet<>(), new LinkedHashSet<>());
        }

        void add(final List<StoryEffect> effects) {
            for (final StoryEffect effect : effects) {
                if (effect instanceof final StartQuestEffect start) {
                    starts.add(start.quest());
                } else if (effect instanceof final AdvanceQuestEffect advance && advance.stage().isEmpty()) {
                    advances.add(advance.quest());
                } else if (effect instanceof final IfEffect branch) {
                    // Both branches are collected whatever the branch condition, so a quest
                    // reachable only in one branch still counts.
                    add(branch.then());
                    add(branch.otherwise());
                }
            }
        }

        void add(final ScreenDefinition screen, final Reach reach) {
            for (final ScreenPage page : screen.pages()) {
                // Page effects count only if the page condition holds for the player; close
                // effects always count.
                if (reach.holds(page.condition())) add(page.effects());
            }
            add(screen.onClose());
        }
    }

    /**
     * The outlook of a talk screen: how many quests it offers, whether it hands one in, and whether
     * one of its quest buttons leads on without doing either.
     */
    public static QuestMarkersPayload.Outlook outlook(
            final Reach reach,
            final ResourceKey<ScreenDefinition> rootKey,
            final ScreenDefinition root,
            final boolean plainGreeting,
            final boolean gift
    ) {
        final Set<ResourceKey<QuestDefinition>> offers = new LinkedHashSet<>();
        boolean turnIn = false;
        // A talk screen other than the plain greeting marks a step even when no quest button does.
        boolean step = !plainGreeting;

        final Touched own = new Touched();
        own.add(root, reach);
        // Quests the root screen starts by itself are offered as well, if they can be started now.
        own.starts().stream().filter(reach::canStart).forEach(offers::add);
        turnIn |= own.advances().stream().anyMatch(reach::finishes);

        for (final Map.Entry<Identifier, ButtonDefinition> entry : reach.buttons(rootKey)) {
            final ButtonDefinition button = entry.getValue();
            // Only buttons in the quest slot shape the outlook; other buttons on the root are
            // ignored.
            if (button.slot() != ButtonSlot.QUEST) continue;
            final Touched touched = new Touched();
            touched.add(button.effects());
            walk(reach, rootKey, button, touched);
            final List<ResourceKey<QuestDefinition>> starts = touched.starts().stream().filter(reach::canStart).toList();
            final boolean ends = touched.advances().stream().anyMatch(reach::finishes);
            // Offers is a set, so a quest started both by the root and by a button is counted once
            // in the offer count.
            offers.addAll(starts);
            turnIn |= ends;
            // A quest button that neither offers a startable quest nor finishes one still leads
            // somewhere, which marks a step.
            if (starts.isEmpty() && !ends) step = true;
        }
        return new QuestMarkersPayload.Outlook(offers.size(), turnIn, gift, step);
    }

    /** Follows the screens a button leads to, up to {@link #DEPTH} steps, collecting their effects. */
    private static void walk(
            final Reach reach,
            final ResourceKey<ScreenDefinition> rootKey,
            final ButtonDefinition from,
            final Touched into
    ) {
        final Set<ResourceKey<ScreenDefinition>> seen = new HashSet<>();
        // The root is marked seen, so a button leading back to it never adds the root's effects a
        // second time.
        seen.add(rootKey);
        List<ResourceKey<ScreenDefinition>> frontier = from.leadsTo().target().stream().toList();
        // With DEPTH 2 the button's target is visited, then the screens its buttons lead to;
        // targets found on that second level are collected but never visited.
        for (int depth = 0; depth < DEPTH && !frontier.isEmpty(); depth++) {
            final List<ResourceKey<ScreenDefinition>> next = new ArrayList<>();
            for (final ResourceKey<ScreenDefinition> key : frontier) {
                // A screen reached twice, within a level or across levels, is visited once.
                if (!seen.add(key)) continue;
                final Optional<ScreenDefinition> screen = reach.screen(key);
                if (screen.isEmpty()) continue;
                into.add(screen.get(), reach);
                for (final Map.Entry<Identifier, ButtonDefinition> b : reach.buttons(key)) {
                    // Here every visible button counts, whatever its slot, unlike on the root
                    // screen.
                    into.add(b.getValue().effects());
                    b.getValue().leadsTo().target().ifPresent(next::add);
                }
            }
            frontier = next;
        }
    }

    /**
     * The {@link Reach} of a player on the server: the buttons they still see, the screens whose
     * conditions hold for them, and their quest progress.
     */
    private static final class ServerReach implements Reach {
        private final MinecraftServer server;
        private final ServerPlayer player;
        private final Registry<ScreenDefinition> screens;
        private final Registry<QuestDefinition> definitions;
        private final StoryPlayerData data;

        ServerReach(final ServerPlayer player) {
            this.player = player;
            this.server = player.level().getServer();
            this.screens = server.registryAccess().lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY);
            this.definitions = server.registryAccess().lookupOrThrow(QuestRegistry.QUEST_REGISTRY);
            this.data = StoryState.get(server).player(player.getUUID());
        }

        @Override
        public List<Map.Entry<Identifier, ButtonDefinition>> buttons(final ResourceKey<ScreenDefinition> screen) {
            // An unknown screen is treated as closeable.
            final boolean closeable = screens.getOptional(screen)
                    .map(ScreenDefinition::closeable)
                    .orElse(true);
            final Set<String> chosen = data.chosenButtons(screen);
            final List<Map.Entry<Identifier, ButtonDefinition>> seen = new ArrayList<>();
            for (final List<Map.Entry<Identifier, ButtonDefinition>> view : StoryButtons.views(player,
                    screen,
                    closeable)) {
                for (final Map.Entry<Identifier, ButtonDefinition> e : view) {
                    // && binds tighter than ||, so a button is done when already asked, or when it
                    // hides after being chosen and was chosen.
                    final boolean done = StoryButtons.asked(data, screen, e.getKey(), e.getValue())
                            || e.getValue().afterChosen() == ButtonAfterChosen.HIDE
                            && chosen.contains(e.getKey().toString());
                    if (!done) seen.add(e);
                }
            }
            return seen;
        }

        @Override
        public Optional<ScreenDefinition> screen(final ResourceKey<ScreenDefinition> screen) {
            return screens.getOptional(screen).filter(s -> StoryDialogs.holds(s.condition(), player));
        }

        @Override
        public boolean holds(final List<LootItemCondition> conditions) {
            return StoryDialogs.holds(conditions, player);
        }

        @Override
        public boolean canStart(final ResourceKey<QuestDefinition> quest) {
            return Quests.canStart(server, player, quest);
        }

        @Override
        public boolean finishes(final ResourceKey<QuestDefinition> quest) {
            final Optional<QuestProgress> progress = data.quest(quest);
            final Optional<QuestDefinition> def = definitions.getOptional(quest);
            // Only an active quest with a current stage can be finished.
            if (progress.isEmpty() || def.isEmpty()
                    || progress.get().status() != QuestStatus.ACTIVE
                    || progress.get().stage().isEmpty()) return false;
            final var stages = def.get().stages();
            // A quest finishes only when its current stage is the last one; with stages [a, b, c],
            // being at c gives true. A quest without stages never finishes.
            return !stages.isEmpty()
                    && stages.get(stages.size() - 1).id().equals(progress.get().stage().get());
        }
    }

    /** The mark this player should see over the given NPC. */
    public static QuestMarkersPayload.Mark of(final ServerPlayer player, final ResourceKey<NpcDefinition> npc) {
        return outlookOf(player, npc).mark();
    }

    public static QuestMarkersPayload.Outlook outlookOf(final ServerPlayer player, final ResourceKey<NpcDefinition> npc) {
        final MinecraftServer server = player.level().getServer();
        final Optional<NpcState> state = StoryState.get(server).existingNpc(npc.identifier());
        // No mark for an NPC that is unknown to the story state, not alive, or not yet met by this
        // player.
        if (state.isEmpty()
                || state.get().status() != NpcStatus.ALIVE
                || !state.get().hasMet(player.getUUID())) return QuestMarkersPayload.Outlook.NONE;

        final Registry<ScreenDefinition> screens =
                server.registryAccess().lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY);
        final Optional<NpcDefinition> npcDef = server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(npc);
        // The gift is checked before the talk screen, so a gift still shows when the NPC has no
        // talk screen for this player.
        final boolean gift = npcDef.isPresent() && Gifts.wouldGive(
                server,
                new NpcKeyImpl(npc),
                state.get(),
                npcDef.get(),
                player);

        // Orders of every talk screen of this NPC, to tell whether the picked one is the plain greeting.
        final List<Integer> orders = new ArrayList<>();
        for (final Map.Entry<ResourceKey<ScreenDefinition>, ScreenDefinition> e : screens.entrySet()) {
            if (QuestOffers.isTalkScreen(e.getValue(), npc, player)) orders.add(e.getValue().order());
        }

        final var picked = QuestOffers.talkRoot(player, npc, screens);
        final Optional<ScreenDefinition> def = picked.flatMap(screens::getOptional);
        // No talk screen for the player: only the gift can show.
        if (def.isEmpty()) return new QuestMarkersPayload.Outlook(0, false, gift, false);
        return outlook(new ServerReach(player), picked.get(), def.get(), isPlainGreeting(def.get().order(), orders), gift);
    }

    /**
     * The marks of every NPC that has one for this player; NPCs without a mark are left out.
     */
    public static Map<Identifier, QuestMarkersPayload.Mark> marksOf(final ServerPlayer player) {
        final MinecraftServer server = player.level().getServer();
        final Map<Identifier, QuestMarkersPayload.Mark> marks = new LinkedHashMap<>();
        for (final Map.Entry<ResourceKey<NpcDefinition>, NpcDefinition> e : server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .entrySet()) {
            // A failure for one NPC is logged and skipped, so the other NPCs still get their
            // marks.
            try {
                final QuestMarkersPayload.Mark mark = of(player, e.getKey());
                // NPCs without a mark are left out, so an NPC losing its mark changes the map and
                // triggers a send.
                if (mark != QuestMarkersPayload.Mark.NONE) marks.put(e.getKey().identifier(), mark);
            } catch (final RuntimeException ex) {
                LibWoverStory.C.LOG.error("Looking for something to do at " + e.getKey().identifier() + " failed", ex);
            }
        }
        return marks;
    }

    /** Schedules an update for this player a few ticks from now, unless one is already pending. */
    public static void dirty(final ServerPlayer player) {
        final MinecraftServer server = player.level().getServer();
        // putIfAbsent keeps the first due tick, so repeated calls do not push the update further
        // out; at tick 1000 it is due at 1010. Nothing is scheduled without a server.
        if (server != null) DIRTY.putIfAbsent(player.getUUID(), server.getTickCount() + (long) DIRTY_DELAY);
    }

    public static boolean update(final ServerPlayer player) {
        // The pending update is cleared first, even when nothing ends up being sent.
        DIRTY.remove(player.getUUID());
        if (!sender.canSend(player)) return false;
        final Map<Identifier, QuestMarkersPayload.Mark> marks = marksOf(player);
        final Map<Identifier, QuestMarkersPayload.Mark> known = SENT.get(player.getUUID());
        // No record counts as an empty map, so a player without marks is sent nothing, even right
        // after joining.
        if (marks.equals(known == null ? Map.of() : known)) return false;
        // The marks are recorded before sending; a failing send leaves them recorded anyway.
        SENT.put(player.getUUID(), marks);

        final List<QuestMarkersPayload.Entry> entries = new ArrayList<>();
        // At most 512 entries go into one payload, in NPC registry order; the record above keeps
        // them all.
        marks.forEach((npc, mark) -> { if (entries.size() < 512) entries.add(new QuestMarkersPayload.Entry(npc, mark)); });
        // The payload gets an immutable copy of the entries.
        sender.send(player, new QuestMarkersPayload(List.copyOf(entries)));
        return true;
    }

    public static void tick(final MinecraftServer server) {
        final long now = server.getTickCount();
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            final Long due = DIRTY.get(player.getUUID());
            // Besides pending updates, every player is re-checked periodically, staggered across
            // the players so not all of them are updated on the same tick.
            final boolean periodic = Math.floorMod(now + player.getUUID().hashCode(), INTERVAL) == 0;
            // Skipped unless the periodic check falls on this tick or a pending update is due.
            if (!periodic && (due == null || due > now)) continue;
            // A failure for one player is logged so the other players are still updated.
            try {
                update(player);
            } catch (final RuntimeException e) {
                LibWoverStory.C.LOG.error("Updating the quest marks of " + player.getPlainTextName() + " failed", e);
            }
        }
    }

    public static void onJoin(final ServerPlayer player) {
        // Forgetting what was sent makes this update send any marks, even if they equal those sent
        // before.
        SENT.remove(player.getUUID());
        update(player);
    }

    public static void onDisconnect(final ServerPlayer player) {
        // Both records are dropped, so nothing of the player stays behind after they leave.
        SENT.remove(player.getUUID());
        DIRTY.remove(player.getUUID());
    }

    public static QuestMarkersPayload.Mark known(final ServerPlayer player, final Identifier npc) {
        final Map<Identifier, QuestMarkersPayload.Mark> known = SENT.get(player.getUUID());
        // NONE when nothing was sent to this player or no mark for this NPC was sent.
        return known == null ? QuestMarkersPayload.Mark.NONE : known.getOrDefault(npc, QuestMarkersPayload.Mark.NONE);
    }
}
