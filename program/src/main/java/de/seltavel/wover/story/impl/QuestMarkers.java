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
import de.seltavel.wover.story.api.QuestStage;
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
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.NetworkRegistry;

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

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Decides which quest marks show on NPC heads and pushes the result to each player. The
 * decision walks the dialogue: the opening screen, its quest buttons, and the screens
 * those buttons lead to.
 *
 * <p>The decision itself is {@link #outlook} over a {@link Reach}.
 */
@ApiStatus.Internal
public final class QuestMarkers {
    private QuestMarkers() {
    }

    /** Ticks between periodic refreshes, staggered per player. */
    public static final int INTERVAL = 100;
    /** Ticks between a player being marked dirty and the refresh. */
    public static final int DIRTY_DELAY = 10;

    /** Where the update packet goes. */
    public interface Sender {
        boolean canSend(ServerPlayer player);

        void send(ServerPlayer player, QuestMarkersPayload payload);
    }

    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(ServerPlayer player) {
            return NetworkRegistry.canSend(player, StoryMessages.QUEST_MARKERS);
        }

        @Override
        public void send(ServerPlayer player, QuestMarkersPayload payload) {
            NetworkRegistry.sendToClient(player, StoryMessages.QUEST_MARKERS, payload);
        }
    };

    private static volatile Sender sender = NETWORK;

    /**
     * null restores network delivery.
     */
    public static void setSender(@Nullable Sender sender) {
        QuestMarkers.sender = sender == null ? NETWORK : sender;
    }

    private static final Map<UUID, Map<Identifier, QuestMarkersPayload.Mark>> SENT = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> DIRTY = new ConcurrentHashMap<>();

    /** How many screens deep a quest button's branch is walked. */
    public static final int DEPTH = 2;

    /** Forgets the marks sent to every player and every pending update. */
    public static void clear() {
        SENT.clear();
        DIRTY.clear();
    }

    /**
     * Everything {@link #outlook} needs from the dialogue and the story's knowledge of one
     * player.
     */
    public interface Reach {
        /** The buttons still shown to the player on the screen. */
        List<Map.Entry<Identifier, ButtonDefinition>> buttons(ResourceKey<ScreenDefinition> screen);

        /** The screen, only if its own condition holds. */
        Optional<ScreenDefinition> screen(ResourceKey<ScreenDefinition> key);

        /** Whether the given conditions hold for the player. */
        boolean holds(List<LootItemCondition> conditions);

        /** Whether the player could start {@code quest}. */
        boolean canStart(ResourceKey<QuestDefinition> quest);

        /** Whether the player is on the last stage of {@code quest}. */
        boolean finishes(ResourceKey<QuestDefinition> quest);
    }

    /**
     * What a branch touches: the quests it may start and the quests it advances to their
     * next stage. Pages count only if their condition holds; both arms of an if count.
     */
    private record Touched(Set<ResourceKey<QuestDefinition>> starts,
                           Set<ResourceKey<QuestDefinition>> advances) {
        Touched() {
            this(new LinkedHashSet<>(), new LinkedHashSet<>());
        }

        void add(List<StoryEffect> effects) {
            for (StoryEffect effect : effects) {
                if (effect instanceof StartQuestEffect start) {
                    starts.add(start.quest());
                } else if (effect instanceof AdvanceQuestEffect advance && advance.stage().isEmpty()) {
                    advances.add(advance.quest());
                } else if (effect instanceof IfEffect branch) {
                    // Neither arm's condition is evaluated, so effects in either arm count.
                    add(branch.then());
                    add(branch.otherwise());
                }
            }
        }

        void add(ScreenDefinition screen, Reach reach) {
            for (ScreenPage page : screen.pages()) {
                if (reach.holds(page.condition())) {
                    add(page.effects());
                }
            }
            // Close effects count whichever pages hold.
            add(screen.onClose());
        }
    }

    /**
     * The whole decision: counts the quests the root screen and its quest buttons' branches
     * would start, whether any would finish a quest, and whether a quest button leads to
     * neither.
     */
    public static QuestMarkersPayload.Outlook outlook(Reach reach, ResourceKey<ScreenDefinition> rootKey,
                                                      ScreenDefinition root, boolean plainGreeting, boolean gift) {
        Set<ResourceKey<QuestDefinition>> offers = new LinkedHashSet<>();
        boolean turnIn = false;
        /* A root that is not the plain greeting is a step of its own. */
        boolean step = !plainGreeting;

        /* The root screen's own effects count as well as its buttons'. */
        Touched own = new Touched();
        own.add(root, reach);
        own.starts().stream().filter(reach::canStart).forEach(offers::add);
        // The root's own effects can set the turn-in flag just as a button can.
        turnIn |= own.advances().stream().anyMatch(reach::finishes);

        for (Map.Entry<Identifier, ButtonDefinition> entry : reach.buttons(rootKey)) {
            ButtonDefinition button = entry.getValue();
            if (button.slot() != ButtonSlot.QUEST) {
                continue;
            }

            Touched touched = new Touched();
            touched.add(button.effects());
            walk(reach, rootKey, button, touched);

            List<ResourceKey<QuestDefinition>> starts =
                    touched.starts().stream().filter(reach::canStart).toList();
            boolean ends = touched.advances().stream().anyMatch(reach::finishes);

            offers.addAll(starts);
            turnIn |= ends;
            // A quest button whose branch starts nothing startable and finishes nothing makes the
            // outlook a step. This applies even when the root is the plain greeting.
            if (starts.isEmpty() && !ends) {
                step = true;
            }
        }

        // offers is a set, so a quest reached through both the root and a button, or through two
        // buttons, is counted once.
        return new QuestMarkersPayload.Outlook(offers.size(), turnIn, gift, step);
    }

    /**
     * Every screen a button leads to, within {@link #DEPTH} levels, folding each screen and
     * its buttons' effects into the branch. The root and screens already seen are skipped.
     */
    private static void walk(Reach reach, ResourceKey<ScreenDefinition> rootKey,
                             ButtonDefinition from, Touched into) {
        Set<ResourceKey<ScreenDefinition>> seen = new HashSet<>();
        // Seeding the root stops a branch that loops back to the opening screen from counting the
        // root's effects again.
        seen.add(rootKey);

        List<ResourceKey<ScreenDefinition>> frontier = from.leadsTo().target().stream().toList();
        // With DEPTH 2, the button's target screen is walked first. Then come the screens that
        // target's buttons lead to, including their buttons' effects. Targets found on that second
        // level are collected but never visited.
        for (int depth = 0; depth < DEPTH && !frontier.isEmpty(); depth++) {
            List<ResourceKey<ScreenDefinition>> next = new ArrayList<>();
            for (ResourceKey<ScreenDefinition> key : frontier) {
                // seen is per button, so a screen reached by two quest buttons counts toward both
                // branches.
                if (!seen.add(key)) {
                    continue;
                }
                Optional<ScreenDefinition> screen = reach.screen(key);
                // A missing screen, or one whose condition fails, is skipped together with its
                // buttons.
                if (screen.isEmpty()) {
                    continue;
                }
                into.add(screen.get(), reach);
                for (var b : reach.buttons(key)) {
                    into.add(b.getValue().effects());
                    b.getValue().leadsTo().target().ifPresent(next::add);
                }
            }
            frontier = next;
        }
    }

    /**
     * {@link Reach} answered from the live registries and the story state of one player.
     * Buttons already asked, or hidden after being chosen, are left out.
     */
    private static final class ServerReach implements Reach {
        private final MinecraftServer server;
        private final ServerPlayer player;
        private final Registry<ScreenDefinition> screens;
        private final Registry<QuestDefinition> definitions;
        private final StoryPlayerData data;

        ServerReach(ServerPlayer player) {
            this.player = player;
            this.server = player.level().getServer();
            this.screens = server.registryAccess().lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY);
            this.definitions = server.registryAccess().lookupOrThrow(QuestRegistry.QUEST_REGISTRY);
            this.data = StoryState.get(server).player(player.getUUID());
        }

        @Override
        public List<Map.Entry<Identifier, ButtonDefinition>> buttons(ResourceKey<ScreenDefinition> screen) {
            // An unknown screen is treated as closeable.
            boolean closeable = screens.getOptional(screen).map(ScreenDefinition::closeable).orElse(true);
            Set<String> chosen = data.chosenButtons(screen);
            List<Map.Entry<Identifier, ButtonDefinition>> seen = new ArrayList<>();
            for (List<Map.Entry<Identifier, ButtonDefinition>> view : StoryButtons.views(player, screen, closeable)) {
                for (Map.Entry<Identifier, ButtonDefinition> e : view) {
                    boolean done = StoryButtons.asked(data, screen, e.getKey(), e.getValue())
                            || (e.getValue().afterChosen() == ButtonAfterChosen.HIDE
                            && chosen.contains(e.getKey().toString()));
                    if (!done) {
                        seen.add(e);
                    }
                }
            }
            return seen;
        }

        @Override
        public Optional<ScreenDefinition> screen(ResourceKey<ScreenDefinition> screen) {
            return screens.getOptional(screen)
                    .filter(s -> StoryDialogs.holds(s.condition(), player));
        }

        @Override
        public boolean holds(List<LootItemCondition> conditions) {
            return StoryDialogs.holds(conditions, player);
        }

        @Override
        public boolean canStart(ResourceKey<QuestDefinition> quest) {
            return Quests.canStart(server, player, quest);
        }

        @Override
        public boolean finishes(ResourceKey<QuestDefinition> quest) {
            Optional<QuestProgress> progress = data.quest(quest);
            Optional<QuestDefinition> def = definitions.getOptional(quest);
            if (progress.isEmpty() || def.isEmpty()) {
                return false;
            }
            // Only an active quest with a current stage can finish. A quest that is not yet
            // started, already done, or has no stage never counts.
            if (progress.get().status() != QuestStatus.ACTIVE || progress.get().stage().isEmpty()) {
                return false;
            }
            List<QuestStage> stages = def.get().stages();
            // A quest with no stages never finishes. Otherwise the current stage must have the
            // same id as the last stage.
            return !stages.isEmpty()
                    && stages.get(stages.size() - 1).id().equals(progress.get().stage().get());
        }
    }

    /** The mark {@code npc} shows this player. */
    public static QuestMarkersPayload.Mark of(ServerPlayer player, ResourceKey<NpcDefinition> npc) {
        return outlookOf(player, npc).mark();
    }

    /**
     * What {@code npc} has for this player; nothing unless the NPC is alive and has met the
     * player.
     */
    public static QuestMarkersPayload.Outlook outlookOf(ServerPlayer player, ResourceKey<NpcDefinition> npc) {
        MinecraftServer server = player.level().getServer();
        Optional<NpcState> state = StoryState.get(server).existingNpc(npc.identifier());
        // NPC state is only looked up here, not created, so an unknown, dead or unmet NPC shows
        // nothing.
        if (state.isEmpty() || state.get().status() != NpcStatus.ALIVE
                || !state.get().hasMet(player.getUUID())) {
            return QuestMarkersPayload.Outlook.NONE;
        }

        Registry<ScreenDefinition> screens =
                server.registryAccess().lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY);

        Optional<NpcDefinition> npcDef = server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY).getOptional(npc);
        // Gift is worked out before the root lookup, so an NPC without a talk screen can still
        // show a gift.
        boolean gift = npcDef.isPresent()
                && Gifts.wouldGive(server, new NpcKeyImpl(npc), state.get(), npcDef.get(), player);

        /* The orders of all talk screens, to tell whether the picked root is the plain greeting. */
        List<Integer> orders = new ArrayList<>();
        // Every talk screen for this NPC and player is collected, not only the picked one.
        for (var e : screens.entrySet()) {
            if (QuestOffers.isTalkScreen(e.getValue(), npc, player)) {
                orders.add(e.getValue().order());
            }
        }
        Optional<ResourceKey<ScreenDefinition>> picked = QuestOffers.talkRoot(player, npc, screens);
        Optional<ScreenDefinition> def = picked.flatMap(screens::getOptional);
        if (def.isEmpty()) {
            return new QuestMarkersPayload.Outlook(0, false, gift, false);
        }
        return outlook(new ServerReach(player), picked.get(), def.get(),
                isPlainGreeting(def.get().order(), orders), gift);
    }

    /** Whether nothing ranks ahead of {@code pickedOrder}. */
    public static boolean isPlainGreeting(int pickedOrder, Collection<Integer> orders) {
        for (int order : orders) {
            if (order < pickedOrder) {
                return false;
            }
        }
        return true;
    }

    /** Every NPC with a mark other than NONE for this player. */
    public static Map<Identifier, QuestMarkersPayload.Mark> marksOf(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Map<Identifier, QuestMarkersPayload.Mark> marks = new LinkedHashMap<>();
        for (var e : server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY).entrySet()) {
            // One NPC failing is logged and skipped, so the other NPCs still get their marks.
            try {
                QuestMarkersPayload.Mark mark = of(player, e.getKey());
                if (mark != QuestMarkersPayload.Mark.NONE) {
                    marks.put(e.getKey().identifier(), mark);
                }
            } catch (RuntimeException ex) {
                /* A mark that cannot be computed is no mark. */
                LibWoverStory.C.LOG.error(
                        "Looking for something to do at " + e.getKey().identifier() + " failed", ex);
            }
        }
        return marks;
    }

    public static void dirty(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        /* A burst of hook calls is one recomputation, not many. */
        DIRTY.putIfAbsent(player.getUUID(), server.getTickCount() + (long) DIRTY_DELAY);
    }

    /** Recomputes the player's marks and sends them if they differ from the last ones sent. */
    public static boolean update(ServerPlayer player) {
        // The dirty entry is cleared before the channel check. Otherwise a player who cannot
        // receive the packet would stay due and be retried on every tick.
        DIRTY.remove(player.getUUID());
        /* Nothing is sent to a player without the channel. */
        if (!sender.canSend(player)) {
            return false;
        }
        Map<Identifier, QuestMarkersPayload.Mark> marks = marksOf(player);
        Map<Identifier, QuestMarkersPayload.Mark> known = SENT.get(player.getUUID());
        // With nothing sent yet, an empty result counts as unchanged, so no empty packet goes out.
        if (marks.equals(known == null ? Map.of() : known)) {
            return false;
        }
        // The full map is remembered even when the packet is capped below. known() answers from
        // this map.
        SENT.put(player.getUUID(), marks);
        List<QuestMarkersPayload.Entry> entries = new ArrayList<>();
        marks.forEach((npc, mark) -> {
            // At most 512 entries go into the packet. Marks past that, in NPC registry order, are
            // not sent.
            if (entries.size() < 512) {
                entries.add(new QuestMarkersPayload.Entry(npc, mark));
            }
        });
        sender.send(player, new QuestMarkersPayload(List.copyOf(entries)));
        return true;
    }

    public static void tick(MinecraftServer server) {
        long now = server.getTickCount();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Long due = DIRTY.get(player.getUUID());
            // Spreads the periodic refresh over the interval by the UUID hash. floorMod keeps the
            // result in 0..99 even for a negative hash. For example, a hash of -37 at tick 137
            // gives floorMod(100, 100) = 0, so that player refreshes at ticks 137, 237 and so on.
            boolean periodic = Math.floorMod(now + player.getUUID().hashCode(), INTERVAL) == 0;
            if (!periodic && (due == null || due > now)) {
                continue;
            }
            // A failure is logged per player, so the loop still reaches the remaining players.
            try {
                update(player);
            } catch (RuntimeException e) {
                LibWoverStory.C.LOG.error(
                        "Updating the quest marks of " + player.getPlainTextName() + " failed", e);
            }
        }
    }

    public static void onJoin(ServerPlayer player) {
        /* A fresh session has shown nothing, and "already sent" from the previous one is a
         * lie. */
        SENT.remove(player.getUUID());
        // Clearing first forces a packet on join whenever any mark exists.
        update(player);
    }

    public static void onDisconnect(ServerPlayer player) {
        // Both are dropped, so a refresh scheduled for a player who left is not kept.
        SENT.remove(player.getUUID());
        DIRTY.remove(player.getUUID());
    }

    public static QuestMarkersPayload.Mark known(ServerPlayer player, Identifier npc) {
        // An unknown player or NPC reads as NONE.
        Map<Identifier, QuestMarkersPayload.Mark> known = SENT.get(player.getUUID());
        return known == null ? QuestMarkersPayload.Mark.NONE : known.getOrDefault(npc, QuestMarkersPayload.Mark.NONE);
    }
}
