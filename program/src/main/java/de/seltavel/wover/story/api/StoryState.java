package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.entrypoint.LibWoverStory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * The overworld-attached store of the story engine's persisted data: NPC states, per-player
 * {@linkplain StoryPlayerData player data}, dimension fingerprints and their pending changes,
 * once-ever quest finishes and active revivals.
 */
public final class StoryState extends SavedData {
    /**
     * Pristine NPC states and player records are left out on save, because npc() and player()
     * create entries on first touch and would otherwise persist untouched ones. Missing sections
     * decode to empty collections.
     */
    public static final Codec<StoryState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Identifier.CODEC, NpcState.CODEC).optionalFieldOf("npcs",
                    Map.of()).forGetter(s -> withoutPristine(s.npcs, NpcState::isPristine)),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, StoryPlayerData.CODEC).optionalFieldOf("players",
                    Map.of()).forGetter(s -> withoutPristine(s.players, StoryPlayerData::isPristine)),
            Codec.unboundedMap(Identifier.CODEC, UUIDUtil.STRING_CODEC).optionalFieldOf("fingerprints",
                    Map.of()).forGetter(s -> s.fingerprints),
            StoryFingerprints.Mismatch.CODEC.listOf().optionalFieldOf("pending_changes",
                    List.of()).forGetter(s -> s.pendingChanges),
            Codec.unboundedMap(Identifier.CODEC, QuestFinish.CODEC).optionalFieldOf("unique_quests",
                    Map.of()).forGetter(s -> s.uniqueQuests),
            Revival.CODEC.listOf().optionalFieldOf("revivals",
                    List.of()).forGetter(s -> s.revivals)
    ).apply(i, (npcs, players, fingerprints, pendingChanges, uniqueQuests, revivals) -> new StoryState(npcs, players, fingerprints, pendingChanges, uniqueQuests, revivals)));

    /**
     * An NPC's active revival record: the altar's dimension and position, when it started, the
     * optional player and the item stack.
     */
    public record Revival(Identifier npc, ResourceKey<Level> dimension, BlockPos altar, long start,
                          Optional<UUID> player, ItemStack stack) {
        public static final Codec<Revival> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("npc").forGetter(Revival::npc),
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Revival::dimension),
                BlockPos.CODEC.fieldOf("altar").forGetter(Revival::altar),
                Codec.LONG.fieldOf("start").forGetter(Revival::start),
                UUIDUtil.STRING_CODEC.optionalFieldOf("player").forGetter(Revival::player),
                ItemStack.OPTIONAL_CODEC.optionalFieldOf("stack", ItemStack.EMPTY).forGetter(Revival::stack)
        ).apply(i, Revival::new));
    }

    /** Fires when an NPC's per-player relationship changes. */
    @FunctionalInterface
    @ApiStatus.Internal
    public interface RelationshipListener {
        void changed(Identifier npc, NpcState state, UUID player, int after, Integer before, @Nullable Component relationLabel);
    }

    public static final SavedDataType<StoryState> TYPE = new SavedDataType<>(
            LibWoverStory.C.id("wover_story"),
            StoryState::new,
            CODEC,
            DataFixTypes.LEVEL);

    /**
     * Volatile so a listener set on one thread is seen by another; the default does nothing.
     */
    private static volatile RelationshipListener relationshipListener = (npc, state, player, after, before, label) -> {};

    /** One listener; the last one set wins, null resets it to a no-op. */
    @ApiStatus.Internal
    public static void setRelationshipListener(RelationshipListener listener) {
        relationshipListener = listener != null ? listener : (npc, state, player, after, before, label) -> {};
    }

    /** Caps a proposed relationship change before it is applied. One limiter; the last one set wins. */
    @FunctionalInterface
    @ApiStatus.Internal
    public interface RelationshipLimiter {
        int limit(Identifier npc, NpcState state, UUID player, int proposed, Integer before);
    }

    /**
     * The default limiter passes the proposed value through unchanged.
     */
    private static volatile RelationshipLimiter relationshipLimiter = (npc, state, player, proposed, before) -> proposed;

    @ApiStatus.Internal
    public static void setRelationshipLimiter(RelationshipLimiter limiter) {
        relationshipLimiter = limiter != null ? limiter : (npc, state, player, proposed, before) -> proposed;
    }

    /**
     * Every NpcState must pass through here before it is stored, or its changes would not mark
     * this data dirty. The hooks read the static listener and limiter on each call, so one set
     * later still applies to NPCs attached earlier.
     */
    private void attach(Identifier id, NpcState state) {
        state.attach(this::setDirty);
        state.attachRelationship((player, after, before, label) -> relationshipListener.changed(id, state, player, after, before, label));
        state.attachLimiter((player, proposed, before) -> relationshipLimiter.limit(id, state, player, proposed, before));
    }

    private final Map<Identifier, NpcState> npcs = new LinkedHashMap<>();
    private final Map<UUID, StoryPlayerData> players = new LinkedHashMap<>();
    private final Map<Identifier, UUID> fingerprints = new LinkedHashMap<>();
    private final List<StoryFingerprints.Mismatch> pendingChanges = new ArrayList<>();
    private final Map<Identifier, QuestFinish> uniqueQuests = new LinkedHashMap<>();
    private final List<Revival> revivals = new ArrayList<>();

    public StoryState() {
    }

    /**
     * Decoded entries are copied into this instance's own maps and lists, and each NPC and player
     * record is attached so edits after load mark the data dirty.
     */
    private StoryState(Map<Identifier, NpcState> npcs, Map<UUID, StoryPlayerData> players,
                       Map<Identifier, UUID> fingerprints, List<StoryFingerprints.Mismatch> pendingChanges,
                       Map<Identifier, QuestFinish> uniqueQuests, List<Revival> revivals) {
        this.uniqueQuests.putAll(uniqueQuests);
        this.revivals.addAll(revivals);
        this.fingerprints.putAll(fingerprints);
        this.pendingChanges.addAll(pendingChanges);
        npcs.forEach((id, state) -> { attach(id, state); this.npcs.put(id, state); });
        players.forEach((id, data) -> { data.attach(this::setDirty); this.players.put(id, data); });
    }

    /**
     * Builds a new map for saving and leaves the live map untouched.
     */
    private static <K, V> Map<K, V> withoutPristine(Map<K, V> map, Predicate<V> pristine) {
        Map<K, V> result = new LinkedHashMap<>();
        map.forEach((k, v) -> { if (!pristine.test(v)) result.put(k, v); });
        return result;
    }

    public static StoryState get(MinecraftServer server) {
        // Kept in the overworld's data storage, so there is one instance per server whichever
        // dimension asks.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Gets (creating on first touch) the NPC's persisted state. */
    public NpcState npc(Identifier id) {
        // The new state is attached before it is stored, so its first change already marks dirty.
        return npcs.computeIfAbsent(id, k -> {
            NpcState state = new NpcState();
            attach(k, state);
            return state;
        });
    }

    /** Gets (creating on first touch) the persisted state of a declared NPC. */
    public NpcState npc(ResourceKey<NpcDefinition> key) {
        return npc(key.identifier());
    }

    /** The NPC's state if it was ever touched, without creating one. */
    public Optional<NpcState> existingNpc(Identifier id) {
        return Optional.ofNullable(npcs.get(id));
    }

    /**
     * Read-only view of the live key set; it reflects NPCs added later.
     */
    public Set<Identifier> npcIds() {
        return Collections.unmodifiableSet(npcs.keySet());
    }

    /** Gets (creating on first touch) the player's story state record. */
    public StoryPlayerData player(UUID player) {
        return players.computeIfAbsent(player, k -> {
            StoryPlayerData data = new StoryPlayerData();
            data.attach(this::setDirty);
            return data;
        });
    }

    public Set<UUID> playerIds() {
        return Collections.unmodifiableSet(players.keySet());
    }

    // --- dimension fingerprints ---

    /** The recorded identity ids, keyed by dimension id. */
    public Map<Identifier, UUID> fingerprints() {
        return Collections.unmodifiableMap(fingerprints);
    }

    /**
     * Records {@code id} as the dimension's identity UUID, unless it already has one.
     *
     * @return whether it was recorded (false when the dimension already has one)
     */
    public boolean recordFingerprint(Identifier dimension, UUID id) {
        // An existing fingerprint is kept; only a newly recorded one marks dirty.
        if (fingerprints.putIfAbsent(dimension, id) != null) return false;
        setDirty();
        return true;
    }

    /** Re-baselines a dimension's identity to {@code id}. */
    public void replaceFingerprint(Identifier dimension, UUID id) {
        // Unlike recordFingerprint, this overwrites and always marks dirty, even when the UUID is
        // unchanged.
        fingerprints.put(dimension, id);
        setDirty();
    }

    /** Forgets a dimension's recorded identity. */
    public boolean removeFingerprint(Identifier dimension) {
        if (fingerprints.remove(dimension) == null) return false;
        setDirty();
        return true;
    }

    /** The pending fingerprint mismatches. */
    public List<StoryFingerprints.Mismatch> pendingChanges() {
        return Collections.unmodifiableList(pendingChanges);
    }

    /** Replaces the pending change for its dimension (most recent report wins). */
    public void addPendingChange(StoryFingerprints.Mismatch change) {
        // At most one pending change per dimension; a replaced change moves to the end of the
        // list.
        pendingChanges.removeIf(c -> c.dimension().equals(change.dimension()));
        pendingChanges.add(change);
        setDirty();
    }

    /** Drops the pending change for a dimension. */
    public boolean removePendingChange(Identifier dimension) {
        if (!pendingChanges.removeIf(c -> c.dimension().equals(dimension))) return false;
        setDirty();
        return true;
    }

    // --- once-ever quest finishes ---

    /**
     * The recorded finish of a once-ever quest, or empty when none is recorded.
     */
    public Optional<QuestFinish> uniqueFinish(Identifier quest) {
        return Optional.ofNullable(uniqueQuests.get(quest));
    }

    /** Every recorded once-ever finish, by quest id. */
    public Map<Identifier, QuestFinish> uniqueFinishes() {
        return Collections.unmodifiableMap(uniqueQuests);
    }

    /**
     * Records a finish - only the first counts.
     *
     * @return whether it was recorded (false when the quest already finished once)
     */
    public boolean recordUniqueFinish(Identifier quest, QuestFinish finish) {
        // The first finish wins; later finishes leave the record and dirty flag unchanged.
        if (uniqueQuests.putIfAbsent(quest, finish) != null) return false;
        setDirty();
        return true;
    }

    /** Clears the once-ever record of {@code quest}. */
    public boolean clearUniqueFinish(Identifier quest) {
        if (uniqueQuests.remove(quest) == null) return false;
        setDirty();
        return true;
    }

    // --- resurrection revivals ---

    /** Every active revival. */
    public java.util.List<Revival> revivals() {
        // Returns a snapshot copy, unlike the other getters, which return live read-only views.
        return java.util.List.copyOf(revivals);
    }

    /** The active revival of {@code npc}, or empty. */
    public java.util.Optional<Revival> revival(Identifier npc) {
        // A linear scan; addRevival keeps at most one revival per NPC, so the first match is the
        // only one.
        for (Revival revival : revivals) {
            if (revival.npc().equals(npc)) return java.util.Optional.of(revival);
        }
        return java.util.Optional.empty();
    }

    /** Starts or replaces an NPC's revival. */
    public void addRevival(Revival revival) {
        // Removing before adding keeps at most one revival per NPC.
        revivals.removeIf(r -> r.npc().equals(revival.npc()));
        revivals.add(revival);
        setDirty();
    }

    /** Drops the NPC's revival. */
    public boolean removeRevival(Identifier npc) {
        if (!revivals.removeIf(r -> r.npc().equals(npc))) return false;
        setDirty();
        return true;
    }
}
