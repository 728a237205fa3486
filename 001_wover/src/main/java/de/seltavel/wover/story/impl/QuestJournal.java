package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestFinish;
import de.seltavel.wover.story.api.QuestProgress;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStatus;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.StoryTexts;
import de.seltavel.wover.story.impl.item.StoryJournalItem;
import de.seltavel.wover.story.impl.net.JournalPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Fills and pushes the journal screen. The server builds the payload and
 * sends it to the player; the sender is swappable so the build can be
 * tested without a network connection.
 */
@ApiStatus.Internal
public final class QuestJournal {
    private QuestJournal() {}

    /**
     * Opens the screen with the quests filed under any of the namespaces
     * the player carries a journal item for. Without a carried journal it refuses.
     * @return false when no journal is carried or the payload cannot be sent
     */
    public static boolean open(ServerPlayer player) {
        var carried = carried(player);
        if (carried.isEmpty()) {
            // no journal carried: tell the player instead of opening
            player.sendOverlayMessage(Component.translatable("wover.story.journal.need"));
            return false;
        }
        return open(player, carried);
    }

    /**
     * Variant that fills the screen with an explicit namespace choice.
     */
    public static boolean open(ServerPlayer player, Set<String> namespaces) {
        // bring quest progress up to date before building the view
        Quests.poll(player);
        // This is the only path that opens the screen (open = true), and it carries no notice.
        return send(player, true, Optional.empty(), namespaces);
    }

    /** The namespaces of every journal the player carries in their inventory. */
    public static Set<String> carried(ServerPlayer player) {
        var namespaces = new HashSet<String>();
        var inventory = player.getInventory();
        // Every container slot is scanned. Several journals of one namespace collapse into one
        // entry, and no journal gives an empty set.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).getItem() instanceof StoryJournalItem journal) {
                namespaces.add(journal.namespace());
            }
        }
        return namespaces;
    }

    /** Sends the current journal data together with a notice about the change. */
    public static void changed(ServerPlayer player, JournalPayload.Notice notice) {
        changed(player, notice, Optional.empty());
    }

    /** Like changed, with the giver used to resolve the notice texts. */
    public static void changed(ServerPlayer player, JournalPayload.Notice notice, Optional<Identifier> giver) {
        // Notice texts are resolved on the server against this player and giver before sending.
        // The kind is passed through unchanged.
        notice = new JournalPayload.Notice(
                StoryTexts.resolve(notice.title(), player, giver),
                notice.kind(),
                notice.done().map(line -> StoryTexts.resolve(line, player, giver)),
                notice.next().map(line -> StoryTexts.resolve(line, player, giver))
        );
        // Uses the carried namespaces. With no journal carried, the payload lists no quests but is
        // still sent.
        send(player, false, Optional.of(notice), carried(player));
    }

    /** Silently refreshes an open screen without a notice. */
    public static void refresh(ServerPlayer player) {
        send(player, false, Optional.empty(), carried(player));
    }

    // swappable for tests, so a capture can see exactly what is sent;
    // production uses NETWORK
    public interface Sender {
        boolean canSend(ServerPlayer player);

        void send(ServerPlayer player, JournalPayload payload);
    }

    public static final Sender NETWORK = new Sender() {
        @Override
        public boolean canSend(ServerPlayer player) {
            return ServerPlayNetworking.canSend(player, JournalPayload.TYPE);
        }

        @Override
        public void send(ServerPlayer player, JournalPayload payload) {
            ServerPlayNetworking.send(player, payload);
        }
    };

    // volatile so a swapped sender is seen by every thread that sends
    private static volatile Sender sender = NETWORK;

    public static void setSender(@Nullable Sender sender) {
        // Passing null restores NETWORK, so the sender field is never null.
        QuestJournal.sender = sender == null ? NETWORK : sender;
    }

    private static boolean send(
            ServerPlayer player,
            boolean open,
            Optional<JournalPayload.Notice> notice,
            Set<String> namespaces
    ) {
        // When the client cannot receive the payload type, nothing is built and false is returned.
        if (!sender.canSend(player)) return false;
        sender.send(player, build(player, open, notice, namespaces));
        return true;
    }

    /** The view payload of one player (testable without a socket). */
    public static JournalPayload build(ServerPlayer player, boolean open, Optional<JournalPayload.Notice> notice) {
        return build(player, open, notice, carried(player));
    }

    private record Listed(
            ResourceKey<QuestDefinition> key,
            QuestDefinition def,
            @Nullable QuestProgress progress,
            Optional<QuestFinish> closedBy
    ) {
        JournalPayload.State state() {
            // Untaken quests are AVAILABLE. A close is checked before the status, so it wins over
            // ACTIVE.
            if (progress == null) return JournalPayload.State.AVAILABLE;
            // a closed quest shows as closed, not as active
            if (closedBy.isPresent()) return JournalPayload.State.CLOSED;
            return switch (progress.status()) {
                case ACTIVE -> JournalPayload.State.ACTIVE;
                case COMPLETED -> JournalPayload.State.COMPLETED;
                case FAILED -> JournalPayload.State.FAILED;
            };
        }
    }

    /**
     * The view payload of one player for an explicit namespace set —
     * only quests from the given namespaces appear.
     */
    public static JournalPayload build(
            ServerPlayer player,
            boolean open,
            Optional<JournalPayload.Notice> notice,
            Set<String> namespaces
    ) {
        var server = player.level().getServer();
        var progress = StoryState.get(server).player(player.getUUID()).quests();

        var listed = new ArrayList<Listed>();
        server.registryAccess().lookupOrThrow(QuestRegistry.QUEST_REGISTRY).entrySet().forEach(entry -> {
            // Quests outside the requested namespaces are skipped; an empty set lists nothing.
            if (!namespaces.contains(entry.getKey().identifier().getNamespace())) return;
            var p = progress.get(entry.getKey());
            var finish = Quests.finish(server, entry.getKey());
            // a quest not yet taken is left out when it is hidden, not unlocked,
            // or a unique quest that has already been finished
            if (p == null) {
                if (entry.getValue().hidden()
                        || !Quests.unlocked(server, player, entry.getValue())
                        || (entry.getValue().unique().isPresent() && finish.isPresent())) {
                    return;
                }
            }
            // an active quest that has been closed off shows as closed
            boolean closed = p != null
                    && p.status() == QuestStatus.ACTIVE
                    && Quests.isClosed(server, entry.getKey(), entry.getValue());
            listed.add(new Listed(entry.getKey(), entry.getValue(), p, closed ? finish : Optional.empty()));
        });
        // Ordered by state ordinal, then by start time (0 for untaken quests), then by id so ties
        // have a fixed order.
        listed.sort(Comparator.<Listed>comparingInt(l -> l.state().ordinal())
                .thenComparingLong(l -> l.progress == null ? 0 : l.progress.started())
                .thenComparing(l -> l.key.identifier()));

        var quests = new ArrayList<JournalPayload.Quest>();
        for (var l : listed) {
            // At most 512 quests are sent. The cap applies after sorting, so the last-ordered ones
            // are dropped.
            if (quests.size() >= 512) break;
            quests.add(entry(server, player, l));
        }
        return new JournalPayload(open, List.copyOf(quests), notice);
    }

    private static JournalPayload.Quest entry(
            MinecraftServer server,
            ServerPlayer player,
            Listed l
    ) {
        var def = l.def;
        // the texts of this quest resolve against its giver
        var self = def.giver().map(ResourceKey::identifier);
        var stages = new ArrayList<JournalPayload.Stage>();
        if (l.progress != null) {
            for (var stage : def.stages()) {
                // Completed stages show as DONE, the current stage of an active quest as CURRENT,
                // and the failing stage as FAILED. Other stages are omitted, and an untaken quest
                // shows no stages.
                if (l.progress.hasCompleted(stage.id())) {
                    stages.add(new JournalPayload.Stage(StoryTexts.resolve(stage.text(), player, self), JournalPayload.StageState.DONE));
                } else if (l.progress.status() == QuestStatus.ACTIVE
                        && l.progress.stage().filter(stage.id()::equals).isPresent()) {
                    stages.add(new JournalPayload.Stage(StoryTexts.resolve(stage.text(), player, self), JournalPayload.StageState.CURRENT));
                } else if (l.progress.status() == QuestStatus.FAILED
                        && l.progress.failedAt().filter(stage.id()::equals).isPresent()) {
                    // the stage at which the quest failed
                    stages.add(new JournalPayload.Stage(StoryTexts.resolve(stage.text(), player, self), JournalPayload.StageState.FAILED));
                }
            }
        }
        // a giver missing from the registry is left out
        var giver = def.giver().flatMap(npc -> server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(npc).map(npcDef -> giver(npc, npcDef)));
        // A finish time is sent only for COMPLETED progress that records one.
        var finished = l.progress != null && l.progress.status() == QuestStatus.COMPLETED
                ? l.progress.finishedAt().map(f -> OptionalLong.of(f.realTime())).orElse(OptionalLong.empty())
                : OptionalLong.empty();
        return new JournalPayload.Quest(
                l.key.identifier(),
                StoryTexts.resolve(def.title(), player, self),
                def.icon(),
                giver,
                l.state(),
                List.copyOf(stages),
                finished,
                l.closedBy.map(f -> Component.literal(f.name()))
        );
    }

    private static JournalPayload.Giver giver(ResourceKey<NpcDefinition> key, NpcDefinition def) {
        var appearance = def.appearance();
        // A key is built here only to obtain the display name.
        var npc = new de.seltavel.wover.story.impl.NpcKeyImpl(key);
        return new JournalPayload.Giver(
                key.identifier(),
                npc.name(),
                appearance.portrait(),
                appearance.model(),
                appearance.texture(),
                appearance.resolvedFace()
        );
    }
}
