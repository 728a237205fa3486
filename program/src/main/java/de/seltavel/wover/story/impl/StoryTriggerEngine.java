package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.BlockMinedTrigger;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcRegistry;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.QuestDefinition;
import de.seltavel.wover.story.api.QuestRegistry;
import de.seltavel.wover.story.api.QuestStage;
import de.seltavel.wover.story.api.ScreenDefinition;
import de.seltavel.wover.story.api.ScreenRegistry;
import de.seltavel.wover.story.api.StoryCriteria;
import de.seltavel.wover.story.api.StoryDelay;
import de.seltavel.wover.story.api.StoryPlayerData;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.StoryTrigger;
import de.seltavel.wover.story.impl.trigger.AdvancementTrigger;
import de.seltavel.wover.story.impl.trigger.CriterionStoryTrigger;
import de.seltavel.wover.story.impl.trigger.DelayedTrigger;
import de.seltavel.wover.story.impl.trigger.EnterDimensionTrigger;
import de.seltavel.wover.story.impl.trigger.EnterStructureTrigger;
import de.seltavel.wover.story.impl.trigger.MineBlockTrigger;
import de.seltavel.wover.story.impl.trigger.NpcDownedTrigger;
import de.seltavel.wover.story.impl.trigger.NpcHomeLostTrigger;
import de.seltavel.wover.story.impl.trigger.NpcInteractTrigger;
import de.seltavel.wover.story.impl.trigger.NpcMetTrigger;
import de.seltavel.wover.story.impl.trigger.NpcRespawnedTrigger;
import de.seltavel.wover.story.impl.trigger.NpcRevivedTrigger;
import de.seltavel.wover.story.impl.trigger.NpcSleepoverTrigger;
import de.seltavel.wover.story.impl.trigger.NpcVisitEndTrigger;
import de.seltavel.wover.story.impl.trigger.NpcVisitStartTrigger;
import de.seltavel.wover.story.impl.trigger.QuestCompletedTrigger;
import de.seltavel.wover.story.impl.trigger.WakeUpTrigger;
import de.seltavel.wover.story.mixin.PlayerAdvancementsAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.advancements.predicates.LocationPredicate;
import net.minecraft.advancements.predicates.entity.EntityPredicate;
import net.minecraft.advancements.triggers.ChangeDimensionTrigger;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.advancements.triggers.PlayerTrigger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.ApiStatus;

/**
 * Turns the declared {@link StoryTrigger triggers} into synthetic vanilla {@link Advancement advancements}.
 * <p>
 * Every leaf of every screen, NPC and quest definition that has a criterion ({@link #criterionOf}) is registered
 * as a listener of the player's {@link PlayerAdvancements} under a synthetic advancement in the
 * {@value #NAMESPACE} namespace. When such an advancement is awarded, {@link #onSyntheticAward} resolves the leaf
 * and runs the consequence of the trigger that fired.
 * <p>
 * Triggers without a criterion can also be fired directly through {@link #fireMatching}.
 */
@ApiStatus.Internal
public final class StoryTriggerEngine {
    public static final String NAMESPACE = "wover_story";
    public static final String CRITERION = "trigger";
    /**
     * 600 ticks, which is 30 seconds at the normal 20 ticks per second, between failed spawn
     * attempts.
     */
    private static final long SPAWN_RETRY_DELAY = 600L;
    /**
     * Due delays run at most DUE_CHECK_INTERVAL - 1 ticks late, because they are only checked on
     * every 20th server tick.
     */
    private static final int DUE_CHECK_INTERVAL = 20;

    /** Which leaves an npc interaction fires. */
    public enum Phase {
        /** Every leaf that waits for the interaction. */
        ALL,
        /** Only the root screens that the interaction starts. */
        STARTING_SCREENS_ONLY
    }

    public enum Kind {
        /**
         * Each prefix must match a case of the switch in resolve.
         */
        SCREEN("screen"), NPC("npc"), NPC_VISIT("npc_visit"), QUEST_START("quest_start"), QUEST_STAGE("quest_stage");
        private final String prefix;

        Kind(String prefix) {
            this.prefix = prefix;
        }
    }

    /**
     * Who a trigger belongs to. {@code stage} is the quest stage for {@link Kind#QUEST_STAGE}; it is ignored for
     * every other kind.
     */
    public record Owner(Kind kind, Identifier id, int stage) {
        public Owner(Kind kind, Identifier id) {
            // -1 marks "no stage", the same value resolve uses for kinds other than QUEST_STAGE.
            this(kind, id, -1);
        }

        boolean isQuest() {
            return kind == Kind.QUEST_START || kind == Kind.QUEST_STAGE;
        }

        ResourceKey<QuestDefinition> questKey() {
            return QuestRegistry.createKey(this.id);
        }

        ResourceKey<ScreenDefinition> screenKey() {
            return ScreenRegistry.createKey(this.id);
        }

        ResourceKey<NpcDefinition> npcKey() {
            return NpcRegistry.createKey(this.id);
        }

        /**
         * Whether the listeners of this owner are registered regardless of whether the owner is currently armed.
         */
        boolean alwaysListens() {
            return isQuest() || this.kind == Kind.NPC_VISIT;
        }
    }

    /** One flattened leaf; {@code delays} are the {@link DelayedTrigger delays} wrapped around it, outermost first. */
    public record Leaf(Owner owner, int index, StoryTrigger trigger, List<DelayedTrigger> delays) {
        public Identifier holderId() {
            // Gives paths such as "quest_stage/mymod/intro/a/2/0" for quest "mymod:intro/a", stage
            // 2, trigger 0, and "screen/mymod/hello/1" for other kinds. resolve parses exactly
            // this layout, so both must change together.
            String stage = this.owner.kind() == Kind.QUEST_STAGE ? this.owner.stage() + "/" : "";
            return Identifier.fromNamespaceAndPath(
                    NAMESPACE,
                    this.owner.kind().prefix + "/" + this.owner.id().getNamespace() +
                            "/" + this.owner.id().getPath() + "/" + stage + this.index
            );
        }
    }

    /**
     * Minimum number of ticks between two firings of the same structure trigger for one player.
     */
    private static final long STRUCTURE_REFIRE_GAP = 40L;

    /** The game time of the previous structure firing, per online player and synthetic advancement id. */
    private static final Map<UUID, Map<Identifier, Long>> LAST_STRUCTURE_FIRE = new ConcurrentHashMap<>();

    private StoryTriggerEngine() {
    }

    private static Leaf leaf(Owner owner, int index, StoryTrigger trigger) {
        List<DelayedTrigger> delays = new ArrayList<>();
        StoryTrigger inner = trigger;
        while (inner instanceof DelayedTrigger delayed) {
            delays.add(delayed);
            inner = delayed.trigger();
        }
        // delays is outermost first. The innermost non-delayed trigger becomes the leaf's trigger,
        // so criterionOf and the firing predicates always see the unwrapped trigger.
        return new Leaf(owner, index, inner, List.copyOf(delays));
    }

    /**
     * Every trigger leaf of every screen, NPC and quest definition in the registries.
     */
    public static List<Leaf> leaves(MinecraftServer server) {
        List<Leaf> result = new ArrayList<>();
        Registry<ScreenDefinition> screens = server.registryAccess().lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY);
        for (var e : screens.entrySet()) {
            Owner owner = new Owner(Kind.SCREEN, e.getKey().identifier());
            List<StoryTrigger> triggers = e.getValue().triggers();
            // The index is the trigger's position in its list. Reordering a definition's triggers
            // changes the holder ids.
            for (int i = 0; i < triggers.size(); i++) result.add(leaf(owner, i, triggers.get(i)));
        }

        Registry<NpcDefinition> npcs = server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY);
        for (var e : npcs.entrySet()) {
            Owner owner = new Owner(Kind.NPC, e.getKey().identifier());
            List<StoryTrigger> triggers = e.getValue().spawn().when();
            for (int i = 0; i < triggers.size(); i++) result.add(leaf(owner, i, triggers.get(i)));

            Owner visitOwner = new Owner(Kind.NPC_VISIT, e.getKey().identifier());
            List<StoryTrigger> visitTriggers = e.getValue().visit().when();
            for (int i = 0; i < visitTriggers.size(); i++) result.add(leaf(visitOwner, i, visitTriggers.get(i)));
        }

        Registry<QuestDefinition> quests = server.registryAccess().lookupOrThrow(QuestRegistry.QUEST_REGISTRY);
        for (var e : quests.entrySet()) {
            Identifier id = e.getKey().identifier();
            Owner start = new Owner(Kind.QUEST_START, id);
            List<StoryTrigger> startTriggers = e.getValue().start();
            for (int i = 0; i < startTriggers.size(); i++) result.add(leaf(start, i, startTriggers.get(i)));

            List<QuestStage> stages = e.getValue().stages();
            for (int s = 0; s < stages.size(); s++) {
                Owner owner = new Owner(Kind.QUEST_STAGE, id, s);
                List<StoryTrigger> triggers = stages.get(s).complete();
                for (int i = 0; i < triggers.size(); i++) result.add(leaf(owner, i, triggers.get(i)));
            }
        }
        return result;
    }

    /**
     * The leaf an award is about, or empty when the definition no longer has such a trigger.
     */
    private static Optional<Leaf> resolve(MinecraftServer server, Identifier holderId) {
        String[] parts = holderId.getPath().split("/");
        // Kind / namespace / path / [stage] / index - the stage is present for a quest stage only.
        if (parts.length < 4) return Optional.empty();
        Kind kind = switch (parts[0]) {
            case "screen" -> Kind.SCREEN;
            case "npc" -> Kind.NPC;
            case "npc_visit" -> Kind.NPC_VISIT;
            case "quest_start" -> Kind.QUEST_START;
            case "quest_stage" -> Kind.QUEST_STAGE;
            default -> null;
        };
        if (kind == null) return Optional.empty();

        int index;
        int stage;
        try {
            index = Integer.parseInt(parts[parts.length - 1]);
            // Only a quest stage holder has a stage, and it sits just before the index. Every
            // other kind gets -1, matching Owner(kind, id).
            stage = kind == Kind.QUEST_STAGE ? Integer.parseInt(parts[parts.length - 2]) : -1;
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
        // The owner's path may contain '/', so it is rebuilt from every segment between the
        // namespace and the trailing stage and index. For "quest_stage/mymod/intro/a/2/0", idEnd
        // is 4 and the id is "mymod:intro/a". idEnd below 3 would leave an empty path.
        int idEnd = kind == Kind.QUEST_STAGE ? parts.length - 2 : parts.length - 1;
        if (idEnd < 3) return Optional.empty();
        Identifier id = Identifier.fromNamespaceAndPath(
                parts[1],
                String.join("/", Arrays.copyOfRange(parts, 2, idEnd))
        );

        List<StoryTrigger> triggers;
        if (kind == Kind.QUEST_START || kind == Kind.QUEST_STAGE) {
            Optional<QuestDefinition> quest = server.registryAccess()
                    .lookupOrThrow(QuestRegistry.QUEST_REGISTRY)
                    .getOptional(QuestRegistry.createKey(id));
            if (quest.isEmpty()) return Optional.empty();
            if (kind == Kind.QUEST_START) {
                triggers = quest.get().start();
            } else {
                if (stage < 0 || stage >= quest.get().stages().size()) return Optional.empty();
                triggers = quest.get().stages().get(stage).complete();
            }
        } else {
            if (kind == Kind.SCREEN) {
                triggers = server.registryAccess().lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY)
                        .getOptional(ScreenRegistry.createKey(id))
                        .map(ScreenDefinition::triggers)
                        .orElse(List.of());
            } else if (kind == Kind.NPC_VISIT) {
                triggers = server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                        .getOptional(NpcRegistry.createKey(id))
                        .map(d -> d.visit().when())
                        .orElse(List.of());
            } else {
                triggers = server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                        .getOptional(NpcRegistry.createKey(id))
                        .map(d -> d.spawn().when())
                        .orElse(List.of());
            }
        }
        // A definition that was reloaded with fewer triggers leaves stale holder ids behind. They
        // resolve to empty instead of to the wrong trigger.
        if (index < 0 || index >= triggers.size()) return Optional.empty();
        return Optional.of(leaf(new Owner(kind, id, stage), index, triggers.get(index)));
    }

    /**
     * The criterion backing {@code trigger}; a {@link MineBlockTrigger} is backed by the block mined criterion that
     * {@link #onBlockMined} feeds. Empty for a trigger without one.
     */
    public static Optional<Criterion<?>> criterionOf(StoryTrigger trigger) {
        if (trigger instanceof CriterionStoryTrigger c) return Optional.of(c.criterion());
        if (trigger instanceof EnterDimensionTrigger d) return Optional.of(
                CriteriaTriggers.CHANGED_DIMENSION.createCriterion(
                        new ChangeDimensionTrigger.TriggerInstance(Optional.empty(), Optional.empty(),
                                Optional.of(d.dimension())
                        )
                )
        );
        // A located player criterion matches again and again while the player stays inside the
        // structure. onSyntheticAward therefore drops firings that follow too closely within
        // STRUCTURE_REFIRE_GAP.
        if (trigger instanceof EnterStructureTrigger s) return Optional.of(
                PlayerTrigger.TriggerInstance.located(EntityPredicate.Builder.entity().located(
                        LocationPredicate.Builder.location().setStructures(s.structure())
                ))
        );
        if (trigger instanceof MineBlockTrigger m) return Optional.of(
                BlockMinedTrigger.TriggerInstance.minedBlock(m.blocks())
        );
        return Optional.empty();
    }

    public static boolean isSynthetic(AdvancementHolder holder) {
        return NAMESPACE.equals(holder.id().getNamespace());
    }

    private static AdvancementHolder holderOf(Leaf leaf, Criterion<?> criterion) {
        // The advancement has no parent, no display and no rewards. It has one criterion under
        // CRITERION, and that criterion alone completes it. removeListener builds its key the same
        // way as registration, so removal finds the listener that was added.
        return new AdvancementHolder(
                leaf.holderId(),
                new Advancement(
                        Optional.empty(), Optional.empty(), AdvancementRewards.EMPTY, Map.of(CRITERION, criterion),
                        AdvancementRequirements.allOf(List.of(CRITERION)), false, Optional.empty()
                )
        );
    }

    private static boolean armed(MinecraftServer server, ServerPlayer player, Owner owner) {
        StoryState state = StoryState.get(server);
        if (owner.kind() == Kind.QUEST_START) return Quests.canStart(server, player, owner.questKey());
        if (owner.kind() == Kind.QUEST_STAGE) {
            return Quests.isCurrent(server, player, owner.questKey(), owner.stage());
        }
        if (owner.kind() == Kind.SCREEN) {
            Optional<ScreenDefinition> def = server.registryAccess()
                    .lookupOrThrow(ScreenRegistry.SCREEN_REGISTRY)
                    .getOptional(owner.screenKey());
            if (def.isEmpty()) return false;
            StoryPlayerData data = state.player(player.getUUID());
            ResourceKey<ScreenDefinition> key = owner.screenKey();
            // A root disarms once it is finished, queued or counting down. A queued screen
            // therefore cannot be queued twice by a second trigger.
            return !data.hasFinishedScreen(key) && !data.pendingScreens().contains(key)
                    && data.delayedScreens().stream().noneMatch(d -> d.screen().equals(key));
        }
        if (owner.kind() == Kind.NPC_VISIT) return Visits.canVisit(server, owner.npcKey());
        // An NPC is armed only while it is unspawned. An NPC with no state yet counts as
        // unspawned.
        return state.existingNpc(owner.id()).map(s -> s.status() == NpcStatus.UNSPAWNED).orElse(true);
    }

    /**
     * Binds the criterion's trigger type to the key so the accessor can be called with a captured wildcard.
     */
    private static <T extends CriterionTriggerInstance> void add(
            PlayerAdvancementsAccessor access, Criterion<T> criterion, PlayerAdvancements.TriggerInstanceKey key
    ) {
        access.wover_story_addListener(criterion, key);
    }

    private static <T extends CriterionTriggerInstance> void remove(
            PlayerAdvancementsAccessor access, Criterion<T> criterion, PlayerAdvancements.TriggerInstanceKey key
    ) {
        // Removal keys on the trigger type and the TriggerInstanceKey, so the criterion's
        // conditions play no part here.
        access.wover_story_removeListener(criterion.trigger(), key);
    }

    /**
     * Registers the story triggers of {@link #leaves} on a player. Quest and visit leaves are always registered,
     * the rest only while their owner is armed.
     */
    public static void registerListeners(ServerPlayer player, PlayerAdvancements advancements) {
        try {
            MinecraftServer server = player.level().getServer();
            // Without a server no registry can be read, and nothing is registered.
            if (server == null) return;
            PlayerAdvancementsAccessor access = (PlayerAdvancementsAccessor) advancements;
            for (Leaf leaf : leaves(server)) {
                Optional<Criterion<?>> criterion = criterionOf(leaf.trigger());
                if (criterion.isEmpty()) continue;
                // Other owners are listened to only while armed. Their listeners go stale when the
                // state changes until refresh runs.
                if (!leaf.owner().alwaysListens() && !armed(server, player, leaf.owner())) continue;
                add(access, criterion.get(),
                        new PlayerAdvancements.TriggerInstanceKey(holderOf(leaf, criterion.get()), CRITERION)
                );
            }
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("Could not register the story triggers of {}", player.getPlainTextName(), e);
        }
    }

    /**
     * Re-creates the listeners of {@code player} off the current definitions and state: every leaf's listener is
     * removed, then the listeners are registered again.
     */
    public static void refresh(ServerPlayer player) {
        PlayerAdvancements advancements = player.getAdvancements();
        MinecraftServer server = player.level().getServer();
        // Every leaf of the current definitions is removed, even ones that were never registered,
        // before the armed ones are registered again. Registering without this removal could stack
        // a second listener per leaf. Leaves that have disappeared from the definitions are not
        // removed here.
        for (Leaf leaf : leaves(server)) removeListener(advancements, leaf);
        registerListeners(player, advancements);
    }

    /**
     * {@link #refresh Refreshes} the listeners of all online players.
     */
    public static void refreshAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) refresh(player);
    }

    private static void removeListener(PlayerAdvancements advancements, Leaf leaf) {
        Optional<Criterion<?>> criterion = criterionOf(leaf.trigger());
        if (criterion.isEmpty()) return;
        remove(
                (PlayerAdvancementsAccessor) advancements, criterion.get(),
                new PlayerAdvancements.TriggerInstanceKey(holderOf(leaf, criterion.get()), CRITERION)
        );
    }

    /**
     * Drops the listeners of {@code screen}'s triggers for {@code player}.
     */
    public static void removeScreenListeners(ServerPlayer player, ResourceKey<ScreenDefinition> screen) {
        MinecraftServer server = player.level().getServer();
        PlayerAdvancements advancements = player.getAdvancements();
        for (Leaf leaf : leaves(server)) {
            // Only screen leaves of this screen are removed. Leaves of the other kinds stay
            // registered.
            if (leaf.owner().kind() != Kind.SCREEN || !leaf.owner().id().equals(screen.identifier())) continue;
            removeListener(advancements, leaf);
        }
    }

    /**
     * Called when a synthetic advancement is awarded: resolves its leaf and fires it. Structure triggers that fire
     * again within {@link #STRUCTURE_REFIRE_GAP} ticks are dropped.
     */
    public static void onSyntheticAward(ServerPlayer player, AdvancementHolder holder) {
        try {
            MinecraftServer server = player.level().getServer();
            Optional<Leaf> found = resolve(server, holder.id());
            if (found.isEmpty()) return;
            Leaf leaf = found.get();
            if (leaf.trigger() instanceof EnterStructureTrigger) {
                long now = server.overworld().getGameTime();
                Long last = LAST_STRUCTURE_FIRE
                        .computeIfAbsent(player.getUUID(), k -> new HashMap<>())
                        .put(holder.id(), now);
                // The time is stored before the gap check, so the gap runs from the previous
                // award, not the previous firing. A player who stays inside a structure keeps it
                // suppressed: awards at ticks 100, 130 and 160 fire only at 100, because 130-100
                // and 160-130 are both 30, which is within 40. An award exactly 40 ticks later is
                // also dropped.
                if (last != null && now - last <= STRUCTURE_REFIRE_GAP) return;
            }
            fire(player, leaf);
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("Story trigger {} failed", holder.id(), e);
        }
    }

    /**
     * Called when an advancement is awarded. Non synthetic advancements fire the {@link AdvancementTrigger leaves}
     * that refer to them.
     */
    public static void onAdvancementDone(ServerPlayer player, AdvancementHolder holder) {
        // Synthetic awards are handled by onSyntheticAward and never fire AdvancementTrigger
        // leaves.
        if (isSynthetic(holder)) return;
        try {
            fireMatching(player,
                    t -> t instanceof AdvancementTrigger a && a.advancement().equals(holder.id())
            );
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("Story triggers of advancement {} failed", holder.id(), e);
        }
    }

    /**
     * Called when {@code player} breaks {@code blockState} at {@code pos} - feeds every {@link MineBlockTrigger}.
     */
    public static void onBlockMined(ServerPlayer player, BlockPos pos, BlockState blockState) {
        StoryCriteria.BLOCK_MINED.trigger(player, pos, blockState);
    }

    /**
     * Called when {@code player} joined: fires the dimension triggers of the current dimension and runs due delays.
     */
    public static void onJoin(ServerPlayer player) {
        try {
            ResourceKey<Level> dimension = player.level().dimension();
            fireMatching(
                    player,
                    t -> t instanceof EnterDimensionTrigger d && d.dimension() == dimension
            );
            // Due delays are checked right after the dimension triggers, so a delay bound to the
            // join dimension can run without waiting for the next tick check.
            processDue(player);
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("Story triggers of {} failed on join", player.getPlainTextName(), e);
        }
    }

    /**
     * Called when a player disconnected.
     */
    public static void onDisconnect(ServerPlayer player) {
        LAST_STRUCTURE_FIRE.remove(player.getUUID());
    }

    /**
     * Forgets the structure firing times of all players.
     */
    public static void clear() {
        LAST_STRUCTURE_FIRE.clear();
    }

    /**
     * Directly fires every leaf whose trigger matches {@code test} and returns how many it was.
     */
    public static int fireMatching(ServerPlayer player, Predicate<StoryTrigger> test) {
        return fireMatching(player, test, Phase.ALL, Optional.empty());
    }

    /**
     * As {@link #fireMatching(ServerPlayer, Predicate)}; the root screens fired at once compete, and only the best
     * of them opens - on an interaction with {@code talkedTo} after that NPC's pending introduction.
     */
    private static int fireMatching(
            ServerPlayer player, Predicate<StoryTrigger> test, Phase phase, Optional<ResourceKey<NpcDefinition>> talkedTo
    ) {
        int matched = 0;
        List<ResourceKey<ScreenDefinition>> screens = new ArrayList<>();
        for (Leaf leaf : leaves(player.level().getServer())) {
            if (!test.test(leaf.trigger())) continue;
            if (phase == Phase.STARTING_SCREENS_ONLY && leaf.owner().kind() != Kind.SCREEN) continue;
            matched++;
            fire(player, leaf, screens);
        }
        if (!screens.isEmpty()) StoryScreens.start(player, screens, talkedTo);
        return matched;
    }

    /**
     * Whether {@code npc} is no longer available; an NPC without state does not count as dead.
     */
    private static boolean isDead(ServerPlayer player, NpcKey npc) {
        // An NPC with no state counts as alive. Only state that reports it unavailable blocks
        // npcMet and npcInteract.
        return StoryState.get(player.level().getServer())
                .existingNpc(npc.key().identifier())
                .map(s -> !s.isAvailable())
                .orElse(false);
    }

    /**
     * Fires the {@link NpcHomeLostTrigger leaves} for {@code npc} losing its home.
     */
    public static int npcHomeLost(ServerPlayer player, NpcKey npc) {
        return fireMatching(player,
                t -> t instanceof NpcHomeLostTrigger n && n.npc().equals(npc.key())
        );
    }

    /**
     * Fires the {@link NpcSleepoverTrigger leaves} for {@code npc} declining the player's sleepover
     * request ({@code accepted} false) or agreeing to it (true).
     */
    public static int npcSleepover(ServerPlayer player, NpcKey npc, boolean accepted) {
        return fireMatching(player,
                t -> t instanceof NpcSleepoverTrigger n && n.npc().equals(npc.key()) && n.matches(accepted)
        );
    }

    /**
     * Fires every {@link WakeUpTrigger} leaf.
     */
    public static int wakeUp(ServerPlayer player) {
        return fireMatching(player, t -> t instanceof WakeUpTrigger);
    }

    /**
     * Fires the {@link NpcVisitStartTrigger leaves} for {@code npc} looking in.
     */
    public static int npcVisitStart(ServerPlayer player, NpcKey npc) {
        return fireMatching(player,
                t -> t instanceof NpcVisitStartTrigger n && n.npc().equals(npc.key())
        );
    }

    /**
     * Fires the {@link NpcVisitEndTrigger leaves} for {@code npc} leaving again.
     */
    public static int npcVisitEnd(ServerPlayer player, NpcKey npc) {
        return fireMatching(player,
                t -> t instanceof NpcVisitEndTrigger n && n.npc().equals(npc.key())
        );
    }

    /**
     * Fires the {@link NpcDownedTrigger leaves} for {@code npc} going down.
     */
    public static int npcDowned(ServerPlayer player, NpcKey npc) {
        return fireMatching(player,
                t -> t instanceof NpcDownedTrigger n && n.npc().equals(npc.key())
        );
    }

    /**
     * Fires the {@link NpcRevivedTrigger leaves} for {@code npc} getting back up.
     */
    public static int npcRevived(ServerPlayer player, NpcKey npc) {
        return fireMatching(player,
                t -> t instanceof NpcRevivedTrigger n && n.npc().equals(npc.key())
        );
    }

    /**
     * Fires the {@link NpcRespawnedTrigger leaves} for {@code npc} respawning.
     */
    public static int npcRespawned(ServerPlayer player, NpcKey npc) {
        return fireMatching(player,
                t -> t instanceof NpcRespawnedTrigger n && n.npc().equals(npc.key())
        );
    }

    /**
     * Fires the {@link QuestCompletedTrigger leaves} for {@code quest} completing — for the first time
     * ({@code firstTime} true) or again.
     */
    public static int questCompleted(ServerPlayer player, ResourceKey<QuestDefinition> quest, boolean firstTime) {
        return fireMatching(player,
                t -> t instanceof QuestCompletedTrigger q && q.quest().equals(quest) && q.matches(firstTime)
        );
    }

    /**
     * Fires the {@link NpcMetTrigger leaves} for {@code npc}, unless the NPC is dead.
     */
    public static int npcMet(ServerPlayer player, NpcKey npc) {
        if (isDead(player, npc)) return 0;
        return fireMatching(player,
                t -> t instanceof NpcMetTrigger n && n.npc().equals(npc.key())
        );
    }

    /**
     * Fires the {@link NpcInteractTrigger leaves} for {@code npc}, unless the NPC is dead. Leaves gated on
     * {@link NpcInteractTrigger#carrying()} are skipped when the player is not carrying the item.
     */
    public static int npcInteract(ServerPlayer player, NpcKey npc) {
        return npcInteract(player, npc, Phase.ALL);
    }

    public static int npcInteract(ServerPlayer player, NpcKey npc, Phase phase) {
        if (isDead(player, npc)) return 0;
        return fireMatching(player,
                t -> t instanceof NpcInteractTrigger n && n.npc().equals(npc.key())
                        && n.carrying().map(c -> c.isIn(player)).orElse(true),
                phase, Optional.of(npc.key())
        );
    }

    /**
     * Fires {@code leaf} for {@code player}: a quest stage is completed, any other trigger delivers its owner through
     * {@link #deliver(ServerPlayer, Owner)}, directly or after the {@link DelayedTrigger delays} of the leaf.
     */
    public static void fire(ServerPlayer player, Leaf leaf) {
        fire(player, leaf, null);
    }

    /** As {@link #fire(ServerPlayer, Leaf)}; a root screen delivered at once is added to {@code screens} when given. */
    private static void fire(ServerPlayer player, Leaf leaf, List<ResourceKey<ScreenDefinition>> screens) {
        MinecraftServer server = player.level().getServer();
        // Mining triggers only fire with their configured chance.
        if (leaf.trigger() instanceof MineBlockTrigger mine
                && !(player.level().getRandom().nextFloat() < mine.chance())) {
            return;
        }
        // A fired trigger whose owner is no longer armed does nothing.
        if (!armed(server, player, leaf.owner())) return;
        // NPC spawns require the spawn condition of the definition.
        if (leaf.owner().kind() == Kind.NPC && !spawnConditionHolds(server, player, leaf.owner())) return;
        // Visits require the visit condition of the definition.
        if (leaf.owner().kind() == Kind.NPC_VISIT
                && !visitConditionHolds(server, player, leaf.owner())) {
            return;
        }
        // A quest stage leaf completes the stage with its trigger and never reaches deliver or the
        // delays.
        if (leaf.owner().kind() == Kind.QUEST_STAGE) {
            Quests.completeByTrigger(player, leaf.owner().questKey(), leaf.trigger());
            return;
        }
        // Quest starts and visits ignore any DelayedTrigger wrapping and deliver immediately. Only
        // screens and NPC spawns can be scheduled.
        if (leaf.delays().isEmpty() || leaf.owner().isQuest() || leaf.owner().kind() == Kind.NPC_VISIT) {
            deliver(player, leaf.owner(), screens);
            return;
        }
        // The waits of all DelayedTrigger layers are rolled into one chain of steps, started now.
        // A chain that has nothing left to wait for delivers at once.
        long now = server.overworld().getGameTime();
        StoryDelay delay = StoryDelay.start(now, server.overworld().getDayTime(),
                DelayedTrigger.roll(leaf.delays(), player.level().getRandom()));
        if (delay.isDue(now)) {
            deliver(player, leaf.owner(), screens);
            return;
        }
        // Due times are measured in overworld game time, and processDue compares against that same
        // clock.
        if (leaf.owner().kind() == Kind.SCREEN) {
            StoryState.get(server).player(player.getUUID()).addDelayedScreen(leaf.owner().screenKey(), delay);
        } else {
            StoryState.get(server).npc(leaf.owner().id())
                    .startDelay(player.getUUID(), delay, player.level().dimension());
        }
    }

    /**
     * Whether the spawn condition of the owner's NPC holds. An empty condition or a missing definition always holds.
     */
    private static boolean spawnConditionHolds(MinecraftServer server, ServerPlayer player, Owner owner) {
        return server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(owner.npcKey())
                .map(d -> d.spawn().condition().isEmpty()
                        || StoryDialogs.holds(d.spawn().condition(), player))
                .orElse(true);
    }

    /**
     * Whether the visit condition of the owner's NPC holds. An empty condition or a missing definition always holds.
     */
    private static boolean visitConditionHolds(MinecraftServer server, ServerPlayer player, Owner owner) {
        return server.registryAccess()
                .lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                .getOptional(owner.npcKey())
                .map(d -> d.visit().condition().isEmpty()
                        || StoryDialogs.holds(d.visit().condition(), player))
                .orElse(true);
    }

    private static void deliver(ServerPlayer player, Owner owner, List<ResourceKey<ScreenDefinition>> screens) {
        if (owner.kind() == Kind.QUEST_START) {
            Quests.start(player, owner.questKey());
        } else if (owner.kind() == Kind.NPC_VISIT) {
            Visits.start(player.level().getServer(), NpcKeys.npc(owner.id()), player);
        } else if (owner.kind() == Kind.SCREEN) {
            if (screens != null) screens.add(owner.screenKey());
            else StoryScreens.start(player, List.of(owner.screenKey()));
        } else {
            // The result of the spawn request is ignored here. Only delayed spawns retry.
            NpcSpawnRequests.request(player, owner.npcKey());
        }
    }

    /**
     * Every {@link #DUE_CHECK_INTERVAL} ticks, runs the due delays of every connected player through
     * {@link #processDue(ServerPlayer)}.
     */
    public static void tick(MinecraftServer server) {
        if (server.getTickCount() % DUE_CHECK_INTERVAL != 0) return;
        // The loop works on a copy of the player list. The try sits per player so one failure does
        // not skip the rest.
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            try {
                processDue(player);
            } catch (RuntimeException e) {
                LibWoverStory.C.LOG.error("Story delays of {} failed", player.getPlainTextName(), e);
            }
        }
    }

    /**
     * Runs every story delay of {@code player} that has come due — screen deliveries and NPC spawns held back by a
     * delayed trigger.
     */
    public static void processDue(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        StoryState state = StoryState.get(server);
        long now = server.overworld().getGameTime();
        UUID id = player.getUUID();

        // The delays move on through the waits they reached; the screens that came due compete
        // like screens fired together.
        long dayTime = server.overworld().getDayTime();
        StoryPlayerData data = state.player(id);
        data.advanceDelays(now, dayTime);
        List<ResourceKey<ScreenDefinition>> dueScreens = data.takeDueScreens(now);
        if (!dueScreens.isEmpty()) StoryScreens.start(player, dueScreens);

        // The loop works on a copy, because spawning can add NPC state to the map being iterated.
        for (Identifier npcId : List.copyOf(state.npcIds())) {
            NpcState npc = state.npc(npcId);
            npc.advanceDelays(now, dayTime);
            if (npc.pendingDelayState(id).filter(d -> d.isDue(now)).isEmpty()) continue;
            OptionalLong due = npc.pendingDelay(id);
            if (due.isEmpty() || due.getAsLong() > now) continue;
            // A delay bound to another dimension waits until the player is in that dimension.
            Optional<ResourceKey<Level>> dimension = npc.pendingDelayDimension(id);
            // ResourceKey instances are interned, so reference comparison is enough here.
            if (dimension.isPresent() && dimension.get() != player.level().dimension()) continue;
            // The delay is cleared before the status and definition checks. A delay for an NPC
            // that has already spawned, or whose definition is gone, is therefore dropped and
            // never checked again.
            npc.clearDelay(id);
            ResourceKey<NpcDefinition> key = NpcRegistry.createKey(npcId);
            if (npc.status() != NpcStatus.UNSPAWNED
                    || server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                    .getOptional(key).isEmpty()) {
                continue;
            }
            // A failed request re-arms the delay SPAWN_RETRY_DELAY ticks later and keeps the same
            // dimension binding.
            if (!NpcSpawnRequests.request(player, key)) {
                // The spawn request failed: set the delay again and retry later.
                if (dimension.isPresent()) {
                    npc.startDelay(id, now + SPAWN_RETRY_DELAY, dimension.get());
                } else {
                    npc.startDelay(id, now + SPAWN_RETRY_DELAY);
                }
            }
        }
    }
}
