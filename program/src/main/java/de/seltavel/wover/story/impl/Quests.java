package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.QuestBy;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestFinish;
import de.seltavel.wover.story.api.QuestProgress;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStage;
import de.seltavel.wover.story.api.QuestStatus;
import de.seltavel.wover.story.api.StoryCriteria;
import de.seltavel.wover.story.api.StoryEffect;
import de.seltavel.wover.story.api.StoryEffectContext;
import de.seltavel.wover.story.api.StoryPlayerData;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.StoryTrigger;
import de.seltavel.wover.story.api.condition.QuestDoneCondition;
import de.seltavel.wover.story.impl.net.JournalPayload;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.ApiStatus;

/**
 * Live quest progression: starting instances, advancing stages, polling completion conditions.
 *
 * <p>The state of every instance lives in {@link StoryState}, the quest data in the quest
 * datapack registry; a quest that is no longer registered is ignored. {@link QuestProgression}
 * makes all decisions, this class applies the steps it returns.
 *
 * <p>Completion comes from three directions:
 * <ul>
 *   <li>a <em>condition</em> on the stage, polled once per second ({@link #tick}) and on join
 *       ({@link #onJoin});</li>
 *   <li>a {@link StoryTrigger} via {@link #completeByTrigger};</li>
 *   <li>direct calls to {@link #advance}.</li>
 * </ul>
 */
@ApiStatus.Internal
public final class Quests {
    /**
     * Quest conditions are polled once per second, not every tick.
     */
    private static final int POLL_INTERVAL = 20;

    /**
     * Upper bound of poll rounds per call, so quest cycles cannot loop the server thread.
     */
    private static final int MAX_CHAIN = 64;

    /**
     * Memory key on the giver that stores who finished a unique quest.
     */
    public static final String MEMORY_FINISHED_BY = "finished_by";
    /**
     * Memory key on the giver that stores the game time a unique quest was finished at.
     */
    public static final String MEMORY_FINISHED_AT = "finished_at";

    /**
     * Players currently being polled — guards against re-entrant passes.
     */
    private static final Set<UUID> POLLING = ConcurrentHashMap.newKeySet();

    /**
     * The last trigger delivery per quest, so the same trigger cannot advance a quest twice in
     * one game tick.
     */
    private record Fired(long time, StoryTrigger trigger) {
    }

    /**
     * Per player and quest, only the last delivery that actually advanced the quest is kept.
     */
    private static final Map<UUID, Map<ResourceKey<QuestDefinition>, Fired>> FIRED = new ConcurrentHashMap<>();

    private Quests() {
    }

    private static Optional<QuestDefinition> definition(MinecraftServer server, ResourceKey<QuestDefinition> key) {
        return server.registryAccess().lookupOrThrow(QuestRegistry.QUEST_REGISTRY).getOptional(key);
    }

    private static long now(MinecraftServer server) {
        // The overworld game time is the single clock for all dimensions, so stamps from different
        // levels compare.
        return server.overworld().getGameTime();
    }

    private static StoryPlayerData data(MinecraftServer server, ServerPlayer player) {
        return StoryState.get(server).player(player.getUUID());
    }

    /**
     * Does the player meet a quest's relationship requirement with its required NPC?
     */
    public static boolean unlocked(MinecraftServer server, ServerPlayer player, QuestDefinition def) {
        return QuestProgression.unlocked(def, relationship(server, player, def));
    }

    private static OptionalInt relationship(MinecraftServer server, ServerPlayer player, QuestDefinition def) {
        // Without a required NPC the relationship is empty. That only matters if the quest has a
        // requirement, which an empty relationship never meets.
        return def.requiredNpc().map(npc -> StoryState.get(server).npc(npc).relationship(player.getUUID())).orElse(OptionalInt.empty());
    }

    /**
     * The world-wide unique-quest completion, if recorded.
     */
    public static Optional<QuestFinish> finish(MinecraftServer server, ResourceKey<QuestDefinition> quest) {
        return StoryState.get(server).uniqueFinish(quest.identifier());
    }

    /**
     * Is a unique quest closed? See {@link QuestProgression#closed}.
     */
    public static boolean isClosed(MinecraftServer server, ResourceKey<QuestDefinition> quest, QuestDefinition def) {
        return QuestProgression.closed(def, finish(server, quest), now(server));
    }

    /**
     * Has the quest reached this status? Besides the player's own progress, a recorded completion
     * of a unique quest counts as completed for everybody when asked for {@link QuestBy#ANYONE}.
     */
    public static boolean hasStatus(
            ServerPlayer player,
            ResourceKey<QuestDefinition> quest,
            QuestStatus status,
            Optional<QuestBy> by
    ) {
        // The player's own progress matches any status, not only COMPLETED.
        if (progress(player, quest).map(p -> p.status() == status).orElse(false)) return true;
        if (status != QuestStatus.COMPLETED) return false;
        var server = player.level().getServer();
        var def = definition(server, quest);
        // The world-wide record only answers COMPLETED for a unique quest. An absent "by" counts
        // as ANYONE.
        if (def.isEmpty() || def.get().unique().isEmpty() || by.orElse(QuestBy.ANYONE) != QuestBy.ANYONE) {
            return false;
        }
        return finish(server, quest).isPresent();
    }

    /**
     * Does the quest pass this check? The three statuses go through {@link #hasStatus}; a quest is
     * started once the player has progress in it or it counts as completed, finished once it
     * counts as completed or failed.
     */
    public static boolean hasCheck(
            ServerPlayer player,
            ResourceKey<QuestDefinition> quest,
            QuestDoneCondition.Check check,
            Optional<QuestBy> by
    ) {
        return switch (check) {
            case ACTIVE -> hasStatus(player, quest, QuestStatus.ACTIVE, by);
            case COMPLETED -> hasStatus(player, quest, QuestStatus.COMPLETED, by);
            case FAILED -> hasStatus(player, quest, QuestStatus.FAILED, by);
            case STARTED -> progress(player, quest).isPresent() || hasStatus(player, quest, QuestStatus.COMPLETED, by);
            case NOT_STARTED -> progress(player, quest).isEmpty() && !hasStatus(player, quest, QuestStatus.COMPLETED, by);
            case FINISHED -> hasStatus(player, quest, QuestStatus.COMPLETED, by)
                    || hasStatus(player, quest, QuestStatus.FAILED, by);
        };
    }

    public static Optional<QuestProgress> progress(ServerPlayer player, ResourceKey<QuestDefinition> quest) {
        return data(player.level().getServer(), player).quest(quest);
    }

    /**
     * May this instance start? Not yet started, requirement met, and not already finished as a
     * unique quest.
     */
    public static boolean canStart(MinecraftServer server, ServerPlayer player, ResourceKey<QuestDefinition> quest) {
        var def = definition(server, quest);
        return def.isPresent() && QuestProgression.startable(
                def.get(),
                data(server, player).quest(quest),
                relationship(server, player, def.get()),
                finish(server, quest)
        );
    }

    /**
     * Is {@code stage} (index) the current stage of the player's active quest?
     */
    public static boolean isCurrent(MinecraftServer server, ServerPlayer player, ResourceKey<QuestDefinition> quest, int stage) {
        var def = definition(server, quest);
        // An out-of-range index answers false instead of throwing.
        if (def.isEmpty() || stage < 0 || stage >= def.get().stages().size()) return false;
        var progress = data(server, player).quest(quest);
        return progress.isPresent()
                && progress.get().status() == QuestStatus.ACTIVE
                && progress.get().stage().filter(def.get().stages().get(stage).id()::equals).isPresent();
    }

    /**
     * Starts the quest instance if {@link #canStart} allows it. Starting twice does nothing.
     */
    public static boolean start(ServerPlayer player, ResourceKey<QuestDefinition> key) {
        return start(player, key, false);
    }

    /**
     * Starts the quest. With {@code force} the start requirements are skipped; a quest that
     * already has progress is still not started again.
     */
    public static boolean start(ServerPlayer player, ResourceKey<QuestDefinition> key, boolean force) {
        var server = player.level().getServer();
        var def = definition(server, key);
        if (def.isEmpty()) {
            // A wrong quest name would otherwise fail silently.
            LibWoverStory.C.LOG.debug("Quest {} is not registered", key.identifier());
            return false;
        }
        // With force the requirements are skipped. QuestProgression.start still refuses a quest
        // that already has progress.
        if (!force && !canStart(server, player, key)) return false;

        var step = QuestProgression.start(def.get(), data(server, player).quest(key), now(server));
        step.ifPresent(s -> apply(player, key, def.get(), s));
        return step.isPresent();
    }

    /**
     * Advances to {@code stage} or, without a target, to the next stage. Returns whether
     * anything happened.
     */
    public static boolean advance(ServerPlayer player, ResourceKey<QuestDefinition> key, Optional<String> stage) {
        var server = player.level().getServer();
        var def = definition(server, key);
        var current = data(server, player).quest(key);
        // Once a unique quest is closed, no player can advance it, even one whose instance is
        // still active.
        if (def.isEmpty() || current.isEmpty() || isClosed(server, key, def.get())) return false;

        var step = QuestProgression.advance(def.get(), current.get(), stage, now(server));
        step.ifPresent(s -> apply(player, key, def.get(), s));
        return step.isPresent();
    }

    /**
     * A {@link StoryTrigger} completing the current stage of a quest. Repeated deliveries of the
     * SAME trigger are ignored within one game tick; another trigger hitting the same quest in
     * the same tick is not.
     *
     * @return whether the quest advanced
     */
    public static boolean completeByTrigger(ServerPlayer player, ResourceKey<QuestDefinition> key, StoryTrigger trigger) {
        long now = now(player.level().getServer());
        var fired = FIRED.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>());
        var last = fired.get(key);
        // The same trigger in the same tick is ignored. A different trigger, or the same one a
        // tick later, passes.
        if (last != null && last.time() == now && last.trigger().equals(trigger)) return false;
        var advanced = advance(player, key, Optional.empty());
        // Recorded only when the quest advanced, so a delivery that changed nothing does not block
        // another in the same tick.
        if (advanced) fired.put(key, new Fired(now, trigger));
        return advanced;
    }

    /**
     * Gives a quest up, setting it to the failed status.
     *
     * @return whether anything was failed
     */
    public static boolean fail(ServerPlayer player, ResourceKey<QuestDefinition> key) {
        var server = player.level().getServer();
        var def = definition(server, key);
        var current = data(server, player).quest(key);
        // Unlike advance, failing does not check whether a unique quest is closed.
        if (def.isEmpty() || current.isEmpty()) return false;

        var step = QuestProgression.fail(def.get(), current.get(), now(server));
        step.ifPresent(s -> apply(player, key, def.get(), s));
        return step.isPresent();
    }

    /**
     * Wipes the player's progress of the quest.
     *
     * @return whether there was anything to reset
     */
    public static boolean reset(ServerPlayer player, ResourceKey<QuestDefinition> key) {
        boolean cleared = data(player.level().getServer(), player).clearQuest(key);
        if (cleared) QuestJournal.refresh(player);
        return cleared;
    }

    private static void apply(ServerPlayer player, ResourceKey<QuestDefinition> key, QuestDefinition def, QuestProgression.Step step) {
        var server = player.level().getServer();
        // The new progress is stored before effects, feedback and the final poll run, so all of
        // them see the new state.
        data(server, player).setQuest(key, step.progress());
        // The completion of a unique quest is recorded world-wide; true only for the first one.
        boolean firstFinish = step.event() == QuestProgression.Event.COMPLETED && def.unique().isPresent() && recordFinish(
                server,
                player,
                key,
                def
        );

        // Feedback for THIS player.
        var completed = step.completed().map(QuestStage::text);
        // Only a stage change announces the next stage. A stage id missing from the definition
        // gives index -1 and no text.
        var nextText = step.event() == QuestProgression.Event.STAGE_COMPLETED
                ? step.progress().stage().map(def::indexOf).filter(i -> i >= 0).map(i -> def.stages().get(i).text())
                : Optional.<Component>empty();
        QuestJournal.changed(player, new JournalPayload.Notice(
                        def.title(),
                        switch (step.event()) {
                            case STARTED -> JournalPayload.Kind.STARTED;
                            case STAGE_COMPLETED -> JournalPayload.Kind.UPDATED;
                            case COMPLETED -> JournalPayload.Kind.COMPLETED;
                            case FAILED -> JournalPayload.Kind.FAILED;
                        },
                        completed,
                        nextText
                ),
                def.giver().map(ResourceKey::identifier)
        );

        // The effects of the step.
        var ctx = new StoryEffectContext(
                ScreenRegistry.createKey(key.identifier()),
                def.giver(),
                server,
                Optional.of(key.identifier())
        );
        run(step.effects(), player, ctx, key);

        // share_rewards: nearby players get the rewards of the completion too.
        if (step.event() == QuestProgression.Event.COMPLETED && def.shareRewards().isPresent()) {
            // Shared rewards run after the finisher's own effects and reuse the finisher's
            // context.
            shareRewards(player, def, ctx, key);
        }

        if (step.event() == QuestProgression.Event.STARTED) {
            StoryCriteria.QUEST_STARTED.trigger(player, key);
        }
        if (step.event() == QuestProgression.Event.COMPLETED) {
            StoryCriteria.QUEST_COMPLETED.trigger(player, key);
            // This check reads other players' stored progress, independent of the unique-finish
            // record, so it also applies to non-unique quests.
            StoryTriggerEngine.questCompleted(player, key, firstCompletion(server, player, key));
            // The unique quest is finished world-wide - every other player's journal reflects
            // that immediately.
            if (firstFinish) {
                // Iterates a snapshot, so changes to the player list during triggers and refreshes
                // do not disturb the loop.
                for (var other : List.copyOf(server.getPlayerList().getPlayers())) {
                    if (other == player) continue;
                    StoryCriteria.QUEST_COMPLETED.triggerForOther(other, key);
                    QuestJournal.refresh(other);
                }
            }
        }

        // A follow-up condition may already be met.
        poll(player);
    }

    /**
     * Whether the completing player is the quest's FIRST finisher: true when no OTHER player has
     * completed this quest yet.
     */
    private static boolean firstCompletion(MinecraftServer server, ServerPlayer finisher, ResourceKey<QuestDefinition> key) {
        var state = StoryState.get(server);
        for (var id : List.copyOf(state.playerIds())) {
            if (id.equals(finisher.getUUID())) continue;
            var other = state.player(id).quests().get(key);
            // Any other player with completed progress makes this not the first completion.
            if (other != null && other.status() == QuestStatus.COMPLETED) return false;
        }
        return true;
    }

    /**
     * Runs a batch of effects, isolating failures: a throwing effect is logged and skipped, the
     * remaining effects still run.
     */
    private static void run(List<StoryEffect> effects, ServerPlayer player, StoryEffectContext ctx, ResourceKey<QuestDefinition> key) {
        for (var effect : effects) {
            try {
                // Only RuntimeExceptions are isolated; an Error still propagates.
                effect.apply(player, ctx);
            } catch (RuntimeException e) {
                LibWoverStory.C.LOG.error("An effect of quest " + key.identifier() + " failed", e);
            }
        }
    }

    /**
     * {@code share_rewards}: the quest rewards are handed to every other non-spectator player in
     * the finisher's level within the configured radius.
     */
    private static void shareRewards(ServerPlayer finisher, QuestDefinition def, StoryEffectContext ctx, ResourceKey<QuestDefinition> key) {
        // Without rewards, or outside a server level, nothing is shared.
        if (def.rewards().isEmpty() || !(finisher.level() instanceof ServerLevel level)) return;
        double radius = def.shareRewards().orElseThrow().radius();
        for (var other : List.copyOf(level.players())) {
            if (other == finisher || other.isSpectator()) continue;
            // Compares squared distances: a radius of 8 admits players up to 64 squared blocks
            // away.
            if (other.distanceToSqr(finisher) > radius * radius) continue;
            run(def.rewards(), other, ctx, key);
        }
    }

    /**
     * Records the world-wide finish of a unique quest; on the first finish the giver remembers
     * WHO finished it and WHEN.
     *
     * @return whether THIS was the world-wide first completion
     */
    private static boolean recordFinish(MinecraftServer server, ServerPlayer player, ResourceKey<QuestDefinition> key, QuestDefinition def) {
        long time = now(server);
        var first = StoryState.get(server)
                .recordUniqueFinish(
                        key.identifier(),
                        new QuestFinish(
                                player.getUUID(),
                                player.getPlainTextName(),
                                time,
                                // wall clock, so the journal can render a real date
                                System.currentTimeMillis()
                        )
                );
        // Only the first finish writes the giver's memory. Later finishers during an open window
        // do not overwrite who and when.
        if (first) def.giver().ifPresent(giver -> {
            var npc = StoryState.get(server).npc(giver);
            var cause = Optional.of(key.identifier());
            npc.remember(MemoryScope.WORLD, null, MEMORY_FINISHED_BY, MemoryValue.of(player.getUUID()
                    .toString()), cause);
            npc.remember(MemoryScope.WORLD, null, MEMORY_FINISHED_AT, MemoryValue.of((int) time), cause);
        });
        return first;
    }

    /**
     * Runs the completion conditions of a player's active quests in rounds until nothing moves
     * (at most {@link #MAX_CHAIN} rounds). Re-entrant calls for the same player are ignored.
     */
    public static void poll(ServerPlayer player) {
        // apply ends with poll, so an advance made during a poll re-enters here and returns at
        // once. The outer loop's next round then picks up the change.
        if (!POLLING.add(player.getUUID())) return;
        try {
            var server = player.level().getServer();
            for (int round = 0; round < MAX_CHAIN; round++) {
                boolean moved = false;
                // A snapshot is needed because apply replaces entries of this map while the loop
                // runs.
                for (var entry : List.copyOf(data(server, player).quests().entrySet())) {
                    if (pollOne(player, server, entry.getKey(), entry.getValue())) moved = true;
                }
                // A round with no movement ends polling. Quests that keep advancing each other
                // stop after MAX_CHAIN rounds.
                if (!moved) break;
            }
        } finally {
            // Removal runs in finally, so an exception cannot leave the player marked as polling
            // and block all later polls.
            POLLING.remove(player.getUUID());
        }
    }

    private static boolean pollOne(
            ServerPlayer player,
            MinecraftServer server,
            ResourceKey<QuestDefinition> key,
            QuestProgress progress
    ) {
        if (progress.status() != QuestStatus.ACTIVE || progress.stage().isEmpty()) return false;
        var def = definition(server, key);
        // A closed unique quest is not polled.
        if (def.isEmpty() || isClosed(server, key, def.get())) return false;
        int index = def.get().indexOf(progress.stage().get());
        if (index < 0) return false;
        var stage = def.get().stages().get(index);
        // A stage without a condition moves only through a trigger or a direct advance.
        if (stage.condition().isEmpty() || !StoryDialogs.holds(stage.condition(), player)) return false;

        var step = QuestProgression.advance(def.get(), progress, Optional.empty(), now(server));
        step.ifPresent(s -> apply(player, key, def.get(), s));
        return step.isPresent();
    }

    /**
     * Polls the quest conditions of all online players every {@link #POLL_INTERVAL} ticks.
     */
    public static void tick(MinecraftServer server) {
        // At 20 ticks per second this runs once a second.
        if (server.getTickCount() % POLL_INTERVAL != 0) return;
        for (var player : List.copyOf(server.getPlayerList().getPlayers())) {
            // A failing player is logged and skipped, so the others are still polled.
            try {
                poll(player);
            } catch (RuntimeException e) {
                LibWoverStory.C.LOG.error("Quest conditions of {} failed", player.getPlainTextName(), e);
            }
        }
    }

    /**
     * Polls the quest conditions of a player that joined.
     */
    public static void onJoin(ServerPlayer player) {
        try {
            poll(player);
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("Quest conditions of {} failed on join", player.getPlainTextName(), e);
        }
    }

    /**
     * Drops the trigger bookkeeping of a player that left.
     */
    public static void onDisconnect(ServerPlayer player) {
        // Only FIRED needs dropping. POLLING is emptied by poll's finally.
        FIRED.remove(player.getUUID());
    }

    /**
     * Resets all runtime memory of quest processing.
     */
    public static void clear() {
        POLLING.clear();
        FIRED.clear();
    }
}
