package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestFinish;
import de.seltavel.wover.story.api.QuestProgress;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStage;
import de.seltavel.wover.story.api.QuestStatus;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.StoryTexts;
import de.seltavel.wover.story.impl.item.StoryJournalItem;
import de.seltavel.wover.story.impl.net.JournalPayload;
import de.seltavel.wover.story.impl.net.QuestReminderPayload;
import de.seltavel.wover.story.impl.net.StoryMessages;
import de.seltavel.wunderlib.network.NetworkRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/// Building and sending the journal the player carries around
@ApiStatus.Internal
public final class QuestJournal {
    /// Delivers the journal payload to a player
    public interface Sender {
        boolean canSend(ServerPlayer player);

        void send(ServerPlayer player, JournalPayload payload);
    }

    /// Sends real packets
    public static final Sender NETWORK = new Sender() {
        public boolean canSend(ServerPlayer player) {
            return NetworkRegistry.canSend(player, StoryMessages.JOURNAL);
        }

        public void send(ServerPlayer player, JournalPayload payload) {
            NetworkRegistry.sendToClient(player, StoryMessages.JOURNAL, payload);
        }
    };

    /**
     * Volatile, so a swap made on another thread is seen by the next send.
     */
    private static volatile Sender sender = NETWORK;

    /// Swaps the sender; {@code null} restores the network one
    public static void setSender(@Nullable Sender sender) {
        // The sender is never null, so send() need not check.
        QuestJournal.sender = sender == null ? NETWORK : sender;
    }

    private QuestJournal() {
    }

    /// Opens the journal for the packs of the journals the player carries, or tells them they need one
    public static boolean open(ServerPlayer player) {
        var namespaces = carried(player);
        // Without a journal nothing is sent; the player only gets the notice and the call returns
        // false.
        if (namespaces.isEmpty()) {
            ItemToasts.notice(
                    player, new ItemStack(Items.WRITABLE_BOOK),
                    Component.translatable("wover.story.journal.need")
            );
            return false;
        }
        return open(player, namespaces);
    }

    public static boolean open(ServerPlayer player, Set<String> namespaces) {
        Quests.poll(player);
        return send(player, true, Optional.empty(), namespaces);
    }

    /// The quest packs the player carries, by item
    public static Set<String> carried(ServerPlayer player) {
        Set<String> namespaces = new HashSet<>();
        var inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            // Several journals of the same pack collapse into one namespace.
            if (inventory.getItem(slot).getItem() instanceof StoryJournalItem journal) {
                namespaces.add(journal.namespace());
            }
        }
        return namespaces;
    }

    /// Something happened to one of the player's quests — refresh the journal live and send the notice along
    public static void changed(ServerPlayer player, JournalPayload.Notice notice) {
        changed(player, notice, Optional.empty());
    }

    /// {@code giver} is used to resolve the notice's texts, if anyone gave the quest
    public static void changed(ServerPlayer player, JournalPayload.Notice notice, Optional<Identifier> giver) {
        // Titles and stage texts are resolved here against the player and the giver before they go
        // out.
        notice = new JournalPayload.Notice(
                StoryTexts.resolve(notice.title(), player, giver),
                notice.kind(),
                notice.done().map(c -> StoryTexts.resolve(c, player, giver)),
                notice.next().map(c -> StoryTexts.resolve(c, player, giver))
        );
        QuestMarkers.dirty(player);
        // With no journal carried the namespaces are empty. The payload then holds no quests or
        // characters but still brings the notice.
        send(player, false, Optional.of(notice), carried(player));
    }

    /// Quest state changed without a notice — keep the markers and an open journal in step
    public static void refresh(ServerPlayer player) {
        QuestMarkers.dirty(player);
        send(player, false, Optional.empty(), carried(player));
    }

    /// @return false if the journal cannot be sent to the player
    private static boolean send(
            ServerPlayer player, boolean open, Optional<JournalPayload.Notice> notice, Set<String> namespaces
    ) {
        // Checked before building, so no payload is built for a player who cannot receive it.
        if (!sender.canSend(player)) return false;
        sender.send(player, build(player, open, notice, namespaces));
        return true;
    }

    /// Built for the packs of the journals the player carries
    public static JournalPayload build(ServerPlayer player, boolean open, Optional<JournalPayload.Notice> notice) {
        return build(player, open, notice, carried(player));
    }

    /// A quest chosen for the journal, with the finish that closed it, if any
    private record Listed(
            ResourceKey<QuestDefinition> key,
            QuestDefinition def,
            @Nullable QuestProgress progress,
            Optional<QuestFinish> closedBy
    ) {
        JournalPayload.State state() {
            // No progress means available, checked first. Closed is only reachable with progress,
            // since closedBy is only filled for active quests.
            if (progress == null) return JournalPayload.State.AVAILABLE;
            if (closedBy.isPresent()) return JournalPayload.State.CLOSED;
            return switch (progress.status()) {
                case ACTIVE -> JournalPayload.State.ACTIVE;
                case COMPLETED -> JournalPayload.State.COMPLETED;
                case FAILED -> JournalPayload.State.FAILED;
            };
        }
    }

    /// Built for the quests of the given packs, alone
    public static JournalPayload build(
            ServerPlayer player, boolean open, Optional<JournalPayload.Notice> notice,
            Set<String> namespaces
    ) {
        MinecraftServer server = player.level().getServer();
        var progress = StoryState.get(server).player(player.getUUID()).quests();

        // which quests to show at all
        List<Listed> listed = new ArrayList<>();
        server.registryAccess().lookupOrThrow(QuestRegistry.QUEST_REGISTRY).entrySet().forEach(entry -> {
            if (!namespaces.contains(entry.getKey().identifier().getNamespace())) return;
            QuestProgress p = progress.get(entry.getKey());
            Optional<QuestFinish> finish = Quests.finish(server, entry.getKey());
            // A quest the player has progress on is always shown. Otherwise it must not be hidden,
            // must be unlocked, and if unique must not have been finished by anyone yet.
            boolean shown = p != null || (!entry.getValue().hidden()
                    && Quests.unlocked(server, player, entry.getValue())
                    && (entry.getValue().unique().isEmpty() || finish.isEmpty()));
            if (!shown) return;
            // an active quest of a closed story carries the finish that closed it
            boolean closed = p != null
                    && p.status() == QuestStatus.ACTIVE
                    && Quests.isClosed(server, entry.getKey(), entry.getValue());
            listed.add(new Listed(entry.getKey(), entry.getValue(), p, closed ? finish : Optional.empty()));
        });

        // by state, then by start time, then by id
        listed.sort(Comparator.<Listed>comparingInt(l -> l.state().ordinal())
                .thenComparingLong(l -> l.progress == null ? 0 : l.progress.started())
                .thenComparing(l -> l.key.identifier()));

        // no more than the packet carries
        List<JournalPayload.Quest> quests = new ArrayList<>();
        for (Listed l : listed) {
            // The cap comes after sorting, so the quests dropped are the last in journal order.
            if (quests.size() >= 512) break;
            quests.add(entry(server, player, l));
        }

        return new JournalPayload(open, List.copyOf(quests), notice, characters(
                server, player, namespaces,
                progress
        ));
    }

    /// Everyone the player has met in the given packs, with their looks, standing and open quests
    static List<JournalPayload.Character> characters(
            MinecraftServer server,
            ServerPlayer player,
            Set<String> namespaces,
            Map<ResourceKey<QuestDefinition>, QuestProgress> progress
    ) {
        var open = openQuests(server, progress);
        var result = new ArrayList<JournalPayload.Character>();
        server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY).entrySet().forEach(entry -> {
            Identifier id = entry.getKey().identifier();
            if (!namespaces.contains(id.getNamespace())) return;
            var state = StoryState.get(server).existingNpc(id);
            // Characters with no stored state, or whom this player has not met, are left out.
            if (state.isEmpty() || !state.get().hasMet(player.getUUID())) return;

            NpcDefinition def = entry.getValue();
            NpcDefinition.Appearance look = def.appearance();
            result.add(new JournalPayload.Character(
                    id, new NpcKeyImpl(entry.getKey()).name(),
                    def.title().map(Component::translatable),
                    look.model(), look.texture(), look.resolvedFace(),
                    RelationshipBars.value(server, id, player),
                    open.getOrDefault(id, 0),
                    QuestMarkers.outlookOf(player, entry.getKey())
            ));
        });

        // by name, ready to read off; the id keeps two of the same name in one order
        result.sort(Comparator.<JournalPayload.Character, String>comparing(
                        c -> c.name().getString().toLowerCase(Locale.ROOT))
                .thenComparing(JournalPayload.Character::npc));
        // Sorted before capping, so past 512 the characters latest by name are dropped.
        return result.size() > 512 ? List.copyOf(result.subList(0, 512)) : List.copyOf(result);
    }

    /// How many open quests each giver has left to resolve
    static Map<Identifier, Integer> openQuests(
            MinecraftServer server, Map<ResourceKey<QuestDefinition>, QuestProgress> progress
    ) {
        Map<Identifier, Integer> open = new java.util.HashMap<>();
        for (var e : server.registryAccess().lookupOrThrow(QuestRegistry.QUEST_REGISTRY).entrySet()) {
            var p = progress.get(e.getKey());
            // Only active quests count, and quests without a giver count for no one. Example: a
            // giver with two active quests, one of them in a closed story, counts 1.
            if (p == null || p.status() != QuestStatus.ACTIVE) continue;
            // an active quest of a closed story does not count as open
            if (Quests.isClosed(server, e.getKey(), e.getValue())) continue;
            e.getValue().giver().ifPresent(giver -> open.merge(giver.identifier(), 1, Integer::sum));
        }
        return open;
    }

    private static JournalPayload.Quest entry(MinecraftServer server, ServerPlayer player, Listed l) {
        QuestDefinition def = l.def;
        QuestProgress progress = l.progress;
        Optional<Identifier> self = def.giver().map(ResourceKey::identifier);

        List<JournalPayload.Stage> stages = new ArrayList<>();
        if (progress != null) {
            for (QuestStage stage : def.stages()) {
                // stages done, the current one, and the one the quest failed at
                if (progress.hasCompleted(stage.id())) {
                    stages.add(new JournalPayload.Stage(
                            StoryTexts.resolve(stage.text(), player, self),
                            JournalPayload.StageState.DONE
                    ));
                } else if (progress.status() == QuestStatus.ACTIVE
                        && progress.stage().filter(stage.id()::equals).isPresent()) {
                    stages.add(new JournalPayload.Stage(
                            StoryTexts.resolve(stage.text(), player, self),
                            JournalPayload.StageState.CURRENT
                    ));
                } else if (progress.status() == QuestStatus.FAILED
                        && progress.failedAt().filter(stage.id()::equals).isPresent()) {
                    stages.add(new JournalPayload.Stage(
                            StoryTexts.resolve(stage.text(), player, self),
                            JournalPayload.StageState.FAILED
                    ));
                }
            }
        }
        // The giver is left out when its key is missing from the NPC registry.
        var giver = def.giver().flatMap(npc -> server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY).getOptional(npc)
                .map(npcDef -> giver(npc, npcDef)));

        // completed quests carry the real time they were finished at
        OptionalLong finished = progress != null && progress.status() == QuestStatus.COMPLETED
                ? progress.finishedAt().map(f -> java.util.OptionalLong.of(f.realTime()))
                .orElseGet(java.util.OptionalLong::empty)
                : java.util.OptionalLong.empty();
        return new JournalPayload.Quest(
                l.key.identifier(), StoryTexts.resolve(def.title(), player, self), def.icon(), giver,
                l.state(), List.copyOf(stages), finished, l.closedBy.map(f -> Component.literal(f.name()))
        );
    }

    private static JournalPayload.Giver giver(ResourceKey<NpcDefinition> npc, NpcDefinition def) {
        NpcDefinition.Appearance appearance = def.appearance();
        return new JournalPayload.Giver(
                npc.identifier(), new NpcKeyImpl(npc).name(),
                appearance.portrait(), appearance.model(), appearance.texture(), appearance.resolvedFace()
        );
    }

    /// The quests each living giver has open or on offer for one player, grouped by giver.
    /// Open quests come first within a giver, the offered ones after.
    public static QuestReminderPayload reminder(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        var progress = StoryState.get(server).player(player.getUUID()).quests();

        // quests by giver, in the order the givers first come up
        Map<ResourceKey<NpcDefinition>, List<QuestReminderPayload.Quest>> byNpc = new LinkedHashMap<>();
        // the quests each giver offers to this player, looked up once per giver
        Map<ResourceKey<NpcDefinition>, Set<ResourceKey<QuestDefinition>>> offers = new java.util.HashMap<>();
        // givers that already list an unnamed hidden offer
        Set<ResourceKey<NpcDefinition>> unnamed = new HashSet<>();

        // quests in the order of their ids
        var quests = new ArrayList<>(server.registryAccess().lookupOrThrow(QuestRegistry.QUEST_REGISTRY).entrySet());
        // Sorting by id fixes the order. Givers appear in the order of their lowest quest id, and
        // quests within a giver follow id order.
        quests.sort(Comparator.comparing(e -> e.getKey().identifier()));
        for (var entry : quests) {
            QuestDefinition def = entry.getValue();
            // without a giver there is no one to go see
            if (def.giver().isEmpty()) continue;
            // only a living giver is listed
            var giver = StoryState.get(server).existingNpc(def.giver().get().identifier());
            // A giver with no stored state or not alive is skipped, even for quests already
            // active.
            if (giver.isEmpty() || giver.get().status() != NpcStatus.ALIVE) continue;

            QuestProgress p = progress.get(entry.getKey());
            boolean ongoing;
            boolean named = true;
            if (p != null) {
                // only active quests of stories that are not closed
                if (p.status() != QuestStatus.ACTIVE || Quests.isClosed(server, entry.getKey(), def)) continue;
                ongoing = true;
            } else {
                // not unlocked yet, or a unique quest already finished
                if (!Quests.unlocked(server, player, def)) continue;
                if (def.unique().isPresent() && Quests.finish(server, entry.getKey()).isPresent()) continue;

                if (def.hidden()) {
                    // a hidden quest is listed without its title, and only if the giver offers it
                    if (!offers.computeIfAbsent(def.giver().get(), npc -> QuestOffers.offeredBy(player, npc))
                            .contains(entry.getKey())) {
                        continue;
                    }
                    named = false;
                    // Example: a giver offering three hidden quests gets one unnamed entry, not
                    // three.
                    if (!unnamed.add(def.giver().get())) continue; // one unnamed entry per giver
                }
                ongoing = false;
            }

            Optional<Identifier> self = def.giver().map(ResourceKey::identifier);
            Component title = named
                    ? StoryTexts.resolve(def.title(), player, self)
                    : Component.translatable("wover.story.reminder.unnamed");

            byNpc.computeIfAbsent(def.giver().get(), k -> new ArrayList<>())
                    .add(new QuestReminderPayload.Quest(title, ongoing));
        }

        // capped in givers and in quests per giver
        List<QuestReminderPayload.Npc> npcs = new ArrayList<>();
        byNpc.forEach((npc, list) -> {
            // At most 64 givers; later givers in the map's order are dropped. Each keeps at most
            // 64 quests.
            if (npcs.size() >= 64) return;
            // quests already in progress first
            List<QuestReminderPayload.Quest> sorted = new ArrayList<>(list);
            // false sorts before true, so ongoing quests lead. The sort is stable, so id order
            // holds within each group.
            sorted.sort(Comparator.comparing(q -> !q.ongoing()));
            npcs.add(new QuestReminderPayload.Npc(
                    new NpcKeyImpl(npc).name(),
                    List.copyOf(sorted.subList(0, Math.min(sorted.size(), 64)))
            ));
        });
        // The flag tells the client whether the player carries any journal.
        return new QuestReminderPayload(List.copyOf(npcs), !carried(player).isEmpty());
    }

    /// Sends {@code player} a reminder of their quests, if they can receive it
    public static void remind(ServerPlayer player) {
        // A failure while building or sending is logged and does not reach the caller.
        try {
            // checked first, so no reminder is built for a player who cannot receive it
            if (!NetworkRegistry.canSend(player, StoryMessages.QUEST_REMINDER)) return;
            NetworkRegistry.sendToClient(player, StoryMessages.QUEST_REMINDER, reminder(player));
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("Reminding {} of their quests failed", player.getPlainTextName(), e);
        }
    }
}
