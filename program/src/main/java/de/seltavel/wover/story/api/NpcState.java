package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

public final class NpcState {

    /**
     * This is shared by every NpcState and is volatile, so a clock installed on one thread is seen
     * by all others. It stamps spawn, revival and relationship-history times.
     */
    private static volatile LongSupplier clock = () -> 0L;

    @ApiStatus.Internal
    public static void setClock(@Nullable LongSupplier time) {
        // Passing null restores the clock that always reads 0.
        clock = time == null ? () -> 0L : time;
    }

    /// Reserved story memory key: the player the NPC is bonded to.
    public static final String BONDED_PLAYER = "bonded_player";

    /// Reserved story memory key: the world time the NPC bonded.
    public static final String BONDED_AT = "bonded_at";

    /// Reserved player-scope story memory key: the time of the NPC's first
    /// conversation with that player. See [#markTalked].
    public static final String TALKED_AT = "talked_at";

    /// Maximum relationship changes kept per player; older entries are dropped.
    public static final int HISTORY_LIMIT = 8;

    /// `allowedHurt` value for permission that never expires.
    private static final long NO_EXPIRY = -1L;

    private static final Codec<Map<UUID, Long>> LONG_BY_PLAYER = Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.LONG);

    private static final Codec<Map<UUID, Integer>> INT_BY_PLAYER = Codec.unboundedMap(
            UUIDUtil.STRING_CODEC,
            Relationship.CLAMPING_CODEC
    );

    private static final Codec<Map<String, MemoryValue>> MEMORY = Codec.unboundedMap(Codec.STRING, MemoryValue.STORAGE_CODEC);

    /**
     * Optional fields fall back to the defaults the public constructor uses, so an empty record
     * decodes as a pristine state.
     */
    private static final MapCodec<NpcState> MAIN_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            NpcStatus.CODEC.optionalFieldOf("status", NpcStatus.UNSPAWNED).forGetter(s -> s.status),
            UUIDUtil.STRING_CODEC.optionalFieldOf("entity").forGetter(s -> s.entity),
            Level.RESOURCE_KEY_CODEC.optionalFieldOf("last_dimension").forGetter(s -> s.lastDimension),
            BlockPos.CODEC.optionalFieldOf("last_pos").forGetter(s -> s.lastPos),
            LONG_BY_PLAYER.optionalFieldOf("met", Map.of()).forGetter(s -> s.met),
            INT_BY_PLAYER.optionalFieldOf("relationships", Map.of()).forGetter(s -> s.relationships),
            Codec.unboundedMap(Identifier.CODEC, Relationship.CLAMPING_CODEC)
                    .optionalFieldOf("npc_relationships", Map.of())
                    .forGetter(s -> s.npcRelationships),
            MEMORY.optionalFieldOf("memory_world", Map.of()).forGetter(s -> s.worldMemory),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, MEMORY).optionalFieldOf("memory_player", Map.of())
                    .forGetter(s -> s.playerMemory),
            LONG_BY_PLAYER.optionalFieldOf("pending_delays", Map.of()).forGetter(s -> s.pendingDelays),
            Death.CODEC.optionalFieldOf("death").forGetter(s -> s.death),
            Home.CODEC.optionalFieldOf("home").forGetter(s -> s.home),
            BlockPos.CODEC.optionalFieldOf("bed").forGetter(s -> s.bed),
            Form.CODEC.optionalFieldOf("form").forGetter(s -> s.form),
            Codec.INT.optionalFieldOf("generation", 0).forGetter(s -> s.generation),
            NpcStatus.CODEC.optionalFieldOf("suspended_from").forGetter(s -> s.suspendedFrom)
    ).apply(i, NpcState::new));

    /**
     * RecordCodecBuilder groups take at most 16 fields, and MAIN_CODEC already has 16. The rest of
     * the state is therefore decoded in a second group that nests MAIN_CODEC as its first member.
     * This group is also full at 16, so adding another persisted field needs a further level of
     * nesting.
     */
    public static final Codec<NpcState> CODEC = RecordCodecBuilder.create(i -> i.group(
            MAIN_CODEC.forGetter(s -> s),
            Codec.unboundedMap(Codec.STRING, Identifier.CODEC).optionalFieldOf("memory_causes", Map.of())
                    .forGetter(s -> s.memoryCauses),
            Codec.unboundedMap(Codec.STRING, MemoryProvenance.CODEC).optionalFieldOf("memory_meta", Map.of())
                    .forGetter(s -> s.memoryMeta),
            LONG_BY_PLAYER.optionalFieldOf("allowed_hurt", Map.of()).forGetter(s -> s.allowedHurt),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, RelationshipChange.CODEC.listOf())
                    .optionalFieldOf("relationship_history", Map.of())
                    .forGetter(s -> s.relationshipHistory),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Level.RESOURCE_KEY_CODEC)
                    .optionalFieldOf("pending_delay_dimensions", Map.of())
                    .forGetter(s -> s.pendingDelayDimensions),
            Visit.CODEC.optionalFieldOf("visit").forGetter(s -> s.visit),
            Codec.LONG.optionalFieldOf("away_since").forGetter(s -> s.awaySince),
            NpcVisibility.CODEC.optionalFieldOf("visibility").forGetter(s -> s.visibility),
            HomeStructure.CODEC.optionalFieldOf("home_structure").forGetter(s -> s.homeStructure),
            Codec.LONG.optionalFieldOf("spawned_at").forGetter(s -> s.spawnedAt),
            Codec.LONG.optionalFieldOf("revived_at").forGetter(s -> s.revivedAt),
            FormSpot.CODEC.optionalFieldOf("form_spot").forGetter(s -> s.formSpot),
            PendingStructure.CODEC.listOf().optionalFieldOf("pending_structures", List.of())
                    .forGetter(s -> s.pendingStructures),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, StoryDelay.CODEC)
                    .optionalFieldOf("pending_delay_steps", Map.of())
                    .forGetter(s -> s.pendingDelaySteps),
            Codec.BOOL.optionalFieldOf("home_movable").forGetter(s -> s.homeMovable)
    ).apply(i, (
            state, causes, meta, allowed, history,
            dimensions, visit, away, visibility, homeStructure, spawned, revived, spot, pending, steps, movable
    ) -> {
        // The decoded state from MAIN_CODEC is mutated in place and returned. Every field added to
        // this group must be copied here, or it silently decodes as its default.
        state.homeMovable = movable;
        state.pendingDelaySteps.putAll(steps);
        state.pendingStructures.addAll(pending);
        state.formSpot = spot;
        state.spawnedAt = spawned;
        state.revivedAt = revived;
        state.homeStructure = homeStructure;
        state.visibility = visibility;
        state.visit = visit;
        state.awaySince = away;
        state.pendingDelayDimensions.putAll(dimensions);
        state.memoryCauses.putAll(causes);
        state.memoryMeta.putAll(meta);
        state.allowedHurt.putAll(allowed);
        // Each history list is copied into an ArrayList because recordChange appends to and trims
        // the stored list in place.
        history.forEach((player, list) -> state.relationshipHistory.put(player, new ArrayList<>(list)));
        return state;
    }));

    private NpcStatus status;
    private Optional<UUID> entity;
    private Optional<ResourceKey<Level>> lastDimension;
    private Optional<BlockPos> lastPos;

    /**
     * LinkedHashMaps keep insertion order, so views and encoded output list entries in the order
     * they were first added.
     */
    private final Map<UUID, Long> met = new LinkedHashMap<>();
    private final Map<UUID, Integer> relationships = new LinkedHashMap<>();
    private final Map<Identifier, Integer> npcRelationships = new LinkedHashMap<>();
    private final Map<String, MemoryValue> worldMemory = new LinkedHashMap<>();
    private final Map<UUID, Map<String, MemoryValue>> playerMemory = new LinkedHashMap<>();
    private final Map<UUID, Long> pendingDelays = new LinkedHashMap<>();
    private final Map<UUID, ResourceKey<Level>> pendingDelayDimensions = new LinkedHashMap<>();

    /// Multi-step delays, keyed by player like [#pendingDelays]. Delays without
    /// steps live only in [#pendingDelays].
    private final Map<UUID, StoryDelay> pendingDelaySteps = new LinkedHashMap<>();

    /// The cause of each story memory, keyed like [#memoryMeta].
    private final Map<String, Identifier> memoryCauses = new LinkedHashMap<>();

    /// Provenance of story memories. World memory uses a "w:" key; player memory
    /// is prefixed with "p:" and the player UUID so both can share one map.
    private final Map<String, MemoryProvenance> memoryMeta = new LinkedHashMap<>();

    /// Per-player end times of allowed hurt ([#NO_EXPIRY] for no end). Defaults
    /// to forbidden.
    private final Map<UUID, Long> allowedHurt = new LinkedHashMap<>();

    /// Why a player's trust in this NPC changed, most recent last. Every change
    /// applied through [#addRelationship] or [#setRelationship] from a known
    /// previous value is appended.
    private final Map<UUID, List<RelationshipChange>> relationshipHistory = new LinkedHashMap<>();

    /// Per peer, the last game time NPC-to-NPC gossip happened between them.
    /// Not persisted.
    private final Map<Identifier, Long> lastGossip = new HashMap<>();

    private Optional<Death> death;
    private Optional<Home> home;
    private Optional<BlockPos> bed;
    private Optional<Form> form;

    /// Where the NPC is physically represented in the world right now. See
    /// [FormSpot].
    private Optional<FormSpot> formSpot = Optional.empty();

    /// Counter of the NPC's form, bumped whenever a form is replaced or removed.
    /// See [#isCurrentForm].
    private int generation;

    private Optional<NpcStatus> suspendedFrom;

    private Runnable onChange = () -> {
    };
    private RelationshipLimiter limiter = (player, proposed, before) -> proposed;
    private RelationshipHook onRelationship = (player, value, before, reason) -> {
    };

    /// The current schedule visit at this NPC, `empty` when no visit is
    /// underway.
    private Optional<Visit> visit = Optional.empty();

    /// Game time at which the NPC left the world, `empty` while it is not
    /// travelling. See [#isTravelling].
    private Optional<Long> awaySince = Optional.empty();

    /// The structure the NPC's home was built from. See [HomeStructure].
    private Optional<HomeStructure> homeStructure = Optional.empty();

    /// The recorded in-world existence rule; the definition is consulted only
    /// when it is absent.
    private Optional<NpcVisibility> visibility = Optional.empty();

    /// The recorded home-movable policy; the definition is consulted only when
    /// it is absent.
    private Optional<Boolean> homeMovable = Optional.empty();

    /// Structures waiting to be placed; see [PendingStructure].
    private final List<PendingStructure> pendingStructures = new ArrayList<>();

    /// Game time when the NPC was first bound to a world. Set once.
    private Optional<Long> spawnedAt = Optional.empty();

    /// Game time when the NPC was last revived, `empty` until that has ever
    /// happened.
    private Optional<Long> revivedAt = Optional.empty();

    /**
     * The same defaults the codec uses for absent fields.
     */
    public NpcState() {
        this(
                NpcStatus.UNSPAWNED,
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                0,
                Optional.empty()
        );
    }

    /**
     * Every incoming map is copied into this state's own maps, so later edits never write back
     * into the decoded or default maps.
     */
    private NpcState(
            NpcStatus status,
            Optional<UUID> entity,
            Optional<ResourceKey<Level>> lastDimension,
            Optional<BlockPos> lastPos,
            Map<UUID, Long> met,
            Map<UUID, Integer> relationships,
            Map<Identifier, Integer> npcRelationships,
            Map<String, MemoryValue> worldMemory,
            Map<UUID, Map<String, MemoryValue>> playerMemory,
            Map<UUID, Long> pendingDelays,
            Optional<Death> death,
            Optional<Home> home,
            Optional<BlockPos> bed,
            Optional<Form> form,
            int generation,
            Optional<NpcStatus> suspendedFrom
    ) {
        this.status = status;
        this.entity = entity;
        this.lastDimension = lastDimension;
        this.lastPos = lastPos;
        this.met.putAll(met);
        this.relationships.putAll(relationships);
        this.npcRelationships.putAll(npcRelationships);
        this.worldMemory.putAll(worldMemory);
        // Player layers are copied too, so each inner map can be written by memoryMap.
        playerMemory.forEach((player, memory) -> this.playerMemory.put(player, new LinkedHashMap<>(memory)));
        this.pendingDelays.putAll(pendingDelays);
        this.death = death;
        this.home = home;
        this.bed = bed;
        this.form = form;
        this.generation = generation;
        this.suspendedFrom = suspendedFrom;
    }

    /// Connects the change notifier.
    void attach(Runnable onChange) {
        // Only one notifier is held. A second attach replaces the first.
        this.onChange = onChange;
    }

    void attachLimiter(RelationshipLimiter limiter) {
        this.limiter = limiter;
    }

    /// Registers the hook called when a player relationship changes.
    void attachRelationship(RelationshipHook onRelationship) {
        this.onRelationship = onRelationship;
    }

    /**
     * Every persisted mutation ends here, so the notifier learns of each change.
     */
    private void changed() {
        onChange.run();
    }

    /// Whether the state holds nothing beyond its defaults.
    public boolean isPristine() {
        // Gossip times are deliberately absent from this check, because they are not persisted.
        return status == NpcStatus.UNSPAWNED
                && entity.isEmpty()
                && lastDimension.isEmpty()
                && lastPos.isEmpty()
                && met.isEmpty()
                && relationships.isEmpty()
                && npcRelationships.isEmpty()
                && worldMemory.isEmpty()
                && playerMemory.isEmpty()
                && memoryCauses.isEmpty()
                && memoryMeta.isEmpty()
                && allowedHurt.isEmpty()
                && relationshipHistory.isEmpty()
                && pendingDelays.isEmpty()
                && pendingDelayDimensions.isEmpty()
                && pendingDelaySteps.isEmpty()
                && death.isEmpty()
                && home.isEmpty()
                && bed.isEmpty()
                && form.isEmpty()
                && formSpot.isEmpty()
                && generation == 0
                && suspendedFrom.isEmpty()
                && visit.isEmpty()
                && awaySince.isEmpty()
                && visibility.isEmpty()
                && homeMovable.isEmpty()
                && homeStructure.isEmpty()
                && spawnedAt.isEmpty()
                && revivedAt.isEmpty()
                && pendingStructures.isEmpty();
    }

    // -- status and life cycle -------------------------------------------

    public NpcStatus status() {
        return status;
    }

    public void setStatus(NpcStatus status) {
        // Setting the same status is a no-op and sends no notification.
        if (this.status == status) return;
        this.status = status;
        changed();
    }

    public boolean isAvailable() {
        return status.isAvailable();
    }

    /// UUID of the bound entity, `empty` when the NPC has no world representative.
    public Optional<UUID> entity() {
        return entity;
    }

    /// Where the NPC was last seen. Persisted so it survives unloading.
    public Optional<ResourceKey<Level>> lastDimension() {
        return lastDimension;
    }

    public Optional<BlockPos> lastPos() {
        return lastPos;
    }

    /**
     * Binding from DOWNED or DEAD is a revival and bumps the generation. Binding from UNSPAWNED
     * stamps spawnedAt only the first time, so a later unbind and rebind keeps the original spawn
     * time.
     */
    public void bindEntity(UUID entity, ResourceKey<Level> dimension, BlockPos pos) {
        // Binding a downed or dead NPC is a revival: a new generation without
        // the old form.
        if (status == NpcStatus.DOWNED || status == NpcStatus.DEAD) {
            generation++;
            form = Optional.empty();
            formSpot = Optional.empty();
            // Timestamps here come from the static clock, which reads 0 until setClock installs a
            // supplier.
            revivedAt = Optional.of(clock.getAsLong());
        } else if (status == NpcStatus.UNSPAWNED && spawnedAt.isEmpty()) {
            spawnedAt = Optional.of(clock.getAsLong());
        }
        status = NpcStatus.ALIVE;
        this.entity = Optional.of(entity);
        this.lastDimension = Optional.of(dimension);
        // A BlockPos may be a mutable subclass. Storing an immutable copy keeps later changes to
        // the caller's position from moving the recorded one.
        this.lastPos = Optional.of(pos.immutable());
        death = Optional.empty();
        awaySince = Optional.empty();
        changed();
    }

    /// The active schedule visit, `empty` when none is underway.
    public Optional<Visit> visit() {
        return visit;
    }

    /// Sets or clears the active schedule visit; a no-op when nothing changes.
    public void setVisit(Optional<Visit> visit) {
        if (visit.equals(this.visit)) return;
        this.visit = visit;
        changed();
    }

    public Optional<Long> awaySince() {
        return awaySince;
    }

    public boolean isTravelling() {
        return awaySince.isPresent();
    }

    /// Takes the representative out of the world as travelling. No-op outside
    /// ALIVE.
    public void leave(long now) {
        // Only an ALIVE NPC can leave. Its status stays ALIVE while awaySince marks it as
        // travelling.
        if (status != NpcStatus.ALIVE) return;
        entity = Optional.empty();
        visit = Optional.empty();
        awaySince = Optional.of(now);
        changed();
    }

    /// Re-installs a previously captured form together with its generation.
    public void restoreForm(Optional<Form> form, int generation) {
        // No equality check is made here, so listeners are always notified.
        this.form = form;
        this.generation = generation;
        changed();
    }

    /// Detaches the entity and returns to UNSPAWNED, forgetting the last
    /// position, visit and travel state while keeping memory, relationships
    /// and met players.
    public void unbindEntity() {
        // The death record, form and generation are kept. Only the presence in the world and
        // travel state are forgotten.
        status = NpcStatus.UNSPAWNED;
        entity = Optional.empty();
        lastDimension = Optional.empty();
        lastPos = Optional.empty();
        visit = Optional.empty();
        awaySince = Optional.empty();
        changed();
    }

    public void setLastSeen(ResourceKey<Level> dimension, BlockPos pos) {
        lastDimension = Optional.of(dimension);
        lastPos = Optional.of(pos.immutable());
        changed();
    }

    /// When and where the NPC last died or was downed, `empty` if it never was.
    public Optional<Death> death() {
        return death;
    }

    /// The recorded death site, but only while the NPC is downed.
    public Optional<Death> downed() {
        // A DEAD NPC also has a death record, but it is not reported as downed.
        return status == NpcStatus.DOWNED ? death : Optional.empty();
    }

    /// Marks the NPC as downed at the given site, dropping its entity, form
    /// spot, visit and travel state.
    public void down(Death info) {
        // The generation is not bumped here. A form captured at this point stays current for
        // isCurrentForm until a revival or reset.
        status = NpcStatus.DOWNED;
        entity = Optional.empty();
        formSpot = Optional.empty();
        visit = Optional.empty();
        awaySince = Optional.empty();
        death = Optional.of(info);
        lastDimension = Optional.of(info.dimension());
        lastPos = Optional.of(info.pos());
        changed();
    }

    /// Reverts a downed NPC to UNSPAWNED, forgetting the death site and its
    /// form. No-op unless DOWNED.
    public void undoDown() {
        // The generation is left as it is, even though the form is dropped.
        if (status != NpcStatus.DOWNED) return;
        status = NpcStatus.UNSPAWNED;
        death = Optional.empty();
        lastDimension = Optional.empty();
        lastPos = Optional.empty();
        form = Optional.empty();
        formSpot = Optional.empty();
        changed();
    }

    public Optional<Home> home() {
        return home;
    }

    public void setHome(ResourceKey<Level> dimension, BlockPos pos) {
        Optional<Home> next = Optional.of(new Home(dimension, pos.immutable()));
        if (next.equals(home)) return;
        home = next;
        changed();
    }

    /// The structure the home was built from, `empty` if none. See
    /// [HomeStructure].
    public Optional<HomeStructure> homeStructure() {
        return homeStructure;
    }

    /// Sets or clears the home structure; a no-op when nothing changes.
    public void setHomeStructure(Optional<HomeStructure> homeStructure) {
        if (homeStructure.equals(this.homeStructure)) return;
        this.homeStructure = homeStructure;
        changed();
    }

    /// A snapshot of the structures not placed yet; see [PendingStructure].
    public List<PendingStructure> pendingStructures() {
        // This is a copy, so callers may hold it while the queue changes.
        return List.copyOf(pendingStructures);
    }

    /// Queues a structure unless one with the same dimension and box is already
    /// waiting; returns whether it was added.
    public boolean addPendingStructure(PendingStructure pending) {
        for (PendingStructure p : pendingStructures) {
            // Duplicates are judged by dimension and box only. A different structure id or request
            // time for the same box is still refused.
            if (p.dimension().equals(pending.dimension()) && p.box().equals(pending.box())) return false;
        }
        pendingStructures.add(pending);
        changed();
        return true;
    }

    /// Forgets one waiting structure.
    public boolean removePendingStructure(PendingStructure pending) {
        if (!pendingStructures.remove(pending)) return false;
        changed();
        return true;
    }

    /// Forgets all waiting structures.
    public void clearPendingStructures() {
        if (pendingStructures.isEmpty()) return;
        pendingStructures.clear();
        changed();
    }

    public Optional<BlockPos> bed() {
        return bed;
    }

    /// Sets or clears where the NPC sleeps; a no-op when nothing changes.
    public void setBed(Optional<BlockPos> bed) {
        // Normalized before comparing, so equal positions count as no change.
        Optional<BlockPos> next = bed.map(BlockPos::immutable);
        if (next.equals(this.bed)) return;
        this.bed = next;
        changed();
    }

    /// The recorded existence rule, `empty` when none is recorded;
    /// [#visibility(NpcDefinition)] applies the fallbacks.
    public Optional<NpcVisibility> visibility() {
        return visibility;
    }

    /// The NPC's existence rule: what the state says, with the definition as the
    /// fallback and [NpcVisibility#NONE] when there is no definition.
    public NpcVisibility visibility(@Nullable NpcDefinition definition) {
        // The recorded rule wins. Without a record, the definition's rule applies, and without a
        // definition NONE applies.
        return visibility.orElse(definition == null ? NpcVisibility.NONE : definition.visibility());
    }

    /// Records the rule; a no-op when nothing changes.
    public void setVisibility(Optional<NpcVisibility> visibility) {
        if (visibility.equals(this.visibility)) return;
        this.visibility = visibility;
        changed();
    }

    /// The recorded home-movable policy, `empty` when none is recorded.
    public Optional<Boolean> homeMovable() {
        return homeMovable;
    }

    public boolean homeMovable(@Nullable NpcDefinition definition) {
        // Without a recorded policy or a definition, the home counts as movable (true).
        return homeMovable.orElse(definition == null || definition.home().movable());
    }

    public void setHomeMovable(Optional<Boolean> movable) {
        if (movable.equals(homeMovable)) return;
        homeMovable = movable;
        changed();
    }

    public void die(Death death) {
        status = NpcStatus.DEAD;
        entity = Optional.empty();
        formSpot = Optional.empty();
        visit = Optional.empty();
        awaySince = Optional.empty();
        this.death = Optional.of(death);
        lastDimension = Optional.of(death.dimension());
        lastPos = Optional.of(death.pos());
        changed();
    }

    /// Back to an untouched slate.
    public void reset() {
        // Unlike resetStory, this sets the generation back to 0 and also clears the unpersisted
        // gossip times.
        status = NpcStatus.UNSPAWNED;
        entity = Optional.empty();
        lastDimension = Optional.empty();
        lastPos = Optional.empty();
        met.clear();
        relationships.clear();
        npcRelationships.clear();
        worldMemory.clear();
        playerMemory.clear();
        memoryCauses.clear();
        memoryMeta.clear();
        lastGossip.clear();
        allowedHurt.clear();
        relationshipHistory.clear();
        pendingDelays.clear();
        pendingDelayDimensions.clear();
        pendingDelaySteps.clear();
        death = Optional.empty();
        home = Optional.empty();
        bed = Optional.empty();
        form = Optional.empty();
        formSpot = Optional.empty();
        generation = 0;
        suspendedFrom = Optional.empty();
        visit = Optional.empty();
        awaySince = Optional.empty();
        visibility = Optional.empty();
        homeMovable = Optional.empty();
        homeStructure = Optional.empty();
        spawnedAt = Optional.empty();
        revivedAt = Optional.empty();
        pendingStructures.clear();
        changed();
    }

    /// Clears the NPC's story state: presence, home, form and pending delays.
    /// A spawned NPC or an existing form is generation-bumped so nothing stale
    /// can apply. With `forget`, memories, relationships and met players go too.
    public void resetStory(boolean forget) {
        // A pristine state returns immediately, with no generation bump and no change
        // notification.
        if (isPristine()) return;
        // The generation is bumped only when there was a presence or a form to invalidate. A
        // never-spawned NPC without a form keeps its generation.
        if (status != NpcStatus.UNSPAWNED || form.isPresent()) {
            generation++;
        }
        status = NpcStatus.UNSPAWNED;
        suspendedFrom = Optional.empty();
        entity = Optional.empty();
        lastDimension = Optional.empty();
        lastPos = Optional.empty();
        death = Optional.empty();
        home = Optional.empty();
        bed = Optional.empty();
        form = Optional.empty();
        formSpot = Optional.empty();
        visit = Optional.empty();
        awaySince = Optional.empty();
        visibility = Optional.empty();
        homeMovable = Optional.empty();
        homeStructure = Optional.empty();
        spawnedAt = Optional.empty();
        revivedAt = Optional.empty();
        pendingStructures.clear();
        pendingDelays.clear();
        pendingDelayDimensions.clear();
        pendingDelaySteps.clear();
        if (forget) {
            met.clear();
            relationships.clear();
            npcRelationships.clear();
            worldMemory.clear();
            playerMemory.clear();
            memoryCauses.clear();
            memoryMeta.clear();
            lastGossip.clear();
            allowedHurt.clear();
            relationshipHistory.clear();
        }
        changed();
    }

    /// Removes one player's personal story layer, including a bond to that
    /// player. Other world memory, other players and NPC-to-NPC relationships
    /// stay.
    public void forgetPlayer(UUID player) {
        met.remove(player);
        relationships.remove(player);
        playerMemory.remove(player);
        // The prefix ends in ":" so only this player's entries match. World keys start with "w:"
        // and are never touched.
        memoryCauses.keySet().removeIf(k -> k.startsWith("p:" + player + ":"));
        memoryMeta.keySet().removeIf(k -> k.startsWith("p:" + player + ":"));
        allowedHurt.remove(player);
        relationshipHistory.remove(player);
        // A bond is removed only when BONDED_PLAYER is a Text equal to this player's UUID string.
        // Its BONDED_AT time and their cause and provenance entries are removed along with it.
        if (worldMemory.get(BONDED_PLAYER) instanceof MemoryValue.Text bonded
                && bonded.value().equals(player.toString())) {
            worldMemory.remove(BONDED_PLAYER);
            worldMemory.remove(BONDED_AT);
            memoryCauses.remove("w:" + BONDED_PLAYER);
            memoryMeta.remove("w:" + BONDED_PLAYER);
            memoryCauses.remove("w:" + BONDED_AT);
            memoryMeta.remove("w:" + BONDED_AT);
        }
        pendingDelays.remove(player);
        pendingDelayDimensions.remove(player);
        pendingDelaySteps.remove(player);
        changed();
    }

    /// Forgets where this NPC was, where it lived and its form inside one
    /// dimension. Returns whether anything changed.
    public boolean dropDimension(Identifier dimension) {
        boolean dropped = false;
        // Dimensions are compared by identifier. A single call may clear several parts, but the
        // generation is bumped and listeners are notified at most once.
        if (lastDimension.filter(d -> d.identifier().equals(dimension)).isPresent()) {
            lastDimension = Optional.empty();
            lastPos = Optional.empty();
            dropped = true;
        }
        if (home.filter(h -> h.dimension().identifier().equals(dimension)).isPresent()) {
            home = Optional.empty();
            // The bed is dropped together with a home in that dimension, even though the bed
            // itself stores no dimension.
            bed = Optional.empty();
            dropped = true;
        }
        if (form.filter(f -> f.dimension().identifier().equals(dimension)).isPresent()) {
            form = Optional.empty();
            dropped = true;
        }
        if (formSpot.filter(f -> f.dimension().identifier().equals(dimension)).isPresent()) {
            formSpot = Optional.empty();
            dropped = true;
        }
        if (dropped) {
            generation++;
            changed();
        }
        return dropped;
    }

    /// Returns the NPC to UNSPAWNED, keeping its memories, relationships, home
    /// and last position.
    public void unspawn() {
        // The same bump rule as resetStory. The home, last position, memories and relationships
        // stay.
        if (status != NpcStatus.UNSPAWNED || form.isPresent()) {
            generation++;
        }
        status = NpcStatus.UNSPAWNED;
        suspendedFrom = Optional.empty();
        entity = Optional.empty();
        death = Optional.empty();
        formSpot = Optional.empty();
        visit = Optional.empty();
        awaySince = Optional.empty();
        changed();
    }

    /// Suspends the NPC, remembering its status for [#resume]. Fails when it is
    /// already suspended or dead.
    public boolean suspend() {
        // The previous status is kept so that resume can return to it. A second suspend is refused
        // so that SUSPENDED is never recorded as its own origin.
        if (status == NpcStatus.SUSPENDED || status == NpcStatus.DEAD) return false;
        suspendedFrom = Optional.of(status);
        status = NpcStatus.SUSPENDED;
        changed();
        return true;
    }

    public boolean resume() {
        if (status != NpcStatus.SUSPENDED) return false;
        // If no origin was recorded, for example a decoded SUSPENDED state without
        // "suspended_from", the NPC resumes as ALIVE.
        status = suspendedFrom.orElse(NpcStatus.ALIVE);
        suspendedFrom = Optional.empty();
        changed();
        return true;
    }

    /// The state that existed before [#suspend], or `empty` when this record is
    /// not suspended.
    public Optional<NpcStatus> suspendedFrom() {
        return suspendedFrom;
    }

    /// The NPC's current form, `empty` when there is none. See [Form].
    public Optional<Form> form() {
        return form;
    }

    public void setForm(Optional<Form> form) {
        // The form is rebuilt with an immutable position before comparing. A mutable caller
        // position therefore neither leaks into the state nor defeats the equals check.
        Optional<Form> next = form.map(f -> new Form(f.dimension(), f.pos().immutable(), f.entity()));
        if (next.equals(this.form)) return;
        this.form = next;
        changed();
    }

    /// Where the NPC is represented in the world, `empty` when it is not. See
    /// [FormSpot].
    public Optional<FormSpot> formSpot() {
        return formSpot;
    }

    /// Records where the form now is, or that it is nowhere.
    public void setFormSpot(Optional<FormSpot> spot) {
        // The same immutable rebuild as setForm, applied to the spot's position.
        Optional<FormSpot> next = spot.map(f -> new FormSpot(f.dimension(), f.pos().immutable(), f.kind(), f.holder()));
        if (next.equals(formSpot)) return;
        formSpot = next;
        changed();
    }

    /// Current form generation; increments whenever a form is replaced or
    /// removed.
    public int generation() {
        return generation;
    }

    /// Advances the generation, making forms of older generations stale.
    public int bumpGeneration() {
        generation++;
        changed();
        return generation;
    }

    /// Whether the NPC is downed and `generation` is still the current one.
    public boolean isCurrentForm(int generation) {
        // This is true only while the NPC is DOWNED. An ALIVE NPC of the same generation still
        // answers false.
        return status == NpcStatus.DOWNED && generation == this.generation;
    }

    /// When the NPC was first bound to a world (see [#spawnedAt]).
    public OptionalLong spawnedAt() {
        // Converts the boxed Optional to the primitive OptionalLong that callers use.
        return spawnedAt.isPresent() ? OptionalLong.of(spawnedAt.get()) : OptionalLong.empty();
    }

    /// When the NPC was last revived, `empty` if it never has been.
    public OptionalLong revivedAt() {
        return revivedAt.isPresent() ? OptionalLong.of(revivedAt.get()) : OptionalLong.empty();
    }

    // -- met players -----------------------------------------------------

    /// Whether this player has ever met the NPC.
    public boolean hasMet(UUID player) {
        return met.containsKey(player);
    }

    /// The first meeting's game time, `empty` for a player who never met.
    public OptionalLong metTime(UUID player) {
        Long time = met.get(player);
        return time == null ? OptionalLong.empty() : OptionalLong.of(time);
    }

    /// How many distinct players have met the NPC.
    public int metCount() {
        return met.size();
    }

    /// Live view of the met players (player UUID to first meeting time).
    public Map<UUID, Long> met() {
        // This view is unmodifiable but live, so it reflects later markMet calls.
        return Collections.unmodifiableMap(met);
    }

    /// Records the first meeting; a no-op (returning `false`) when the player
    /// was already met, so the meeting time never moves.
    public boolean markMet(UUID player, long time) {
        if (met.containsKey(player)) return false;
        met.put(player, time);
        changed();
        return true;
    }

    /// Whether the player has ever talked to this NPC. Backed by the
    /// [#TALKED_AT] memory fact.
    public boolean hasTalked(UUID player) {
        return memory(MemoryScope.PLAYER, player, TALKED_AT).isPresent();
    }

    /// Records the player's FIRST conversation under [#TALKED_AT], the time
    /// clamped to the int range; a no-op (returning `false`) afterwards.
    public boolean markTalked(UUID player, long time) {
        // Only the first conversation is stored. Later calls return false without touching the
        // recorded time.
        if (hasTalked(player)) return false;
        // The time is clamped into the int range. For example, 3,000,000,000 becomes
        // 2,147,483,647, and a negative time becomes 0.
        remember(MemoryScope.PLAYER, player, TALKED_AT, MemoryValue.of((int) Math.max(0, Math.min(Integer.MAX_VALUE, time))));
        return true;
    }

    // -- relationships ---------------------------------------------------

    /// Current trust of the player, `empty` when the player has never interacted
    /// with the NPC.
    public OptionalInt relationship(UUID player) {
        Integer value = relationships.get(player);
        return value == null ? OptionalInt.empty() : OptionalInt.of(value);
    }

    /// Live view of all known player relationships (player UUID to trust value).
    public Map<UUID, Integer> relationships() {
        return Collections.unmodifiableMap(relationships);
    }

    /// Sets the relationship of the player, clamped to the valid trust range
    /// and capped by the attached limiter. A change away from a known previous
    /// value is recorded in the history; see
    /// [#setRelationship(UUID, int, Component)] to name the cause.
    public int setRelationship(UUID player, int value) {
        return setRelationship(player, value, null);
    }

    /// [#setRelationship(UUID, int)], naming `reason` for the history. A value
    /// lowered by the limiter is attributed to [RelationshipReasons#RIVAL]
    /// instead.
    public int setRelationship(UUID player, int value, @Nullable Component reason) {
        int clamped = Relationship.clamp(value);
        Integer before = relationships.get(player);
        // The limiter can only lower the value, never raise it. For example, a clamped 50 with a
        // limiter answer of 30 becomes 30 and is attributed to RIVAL. A limiter answer of 80
        // leaves it at 50.
        int limited = Math.min(clamped, limiter.limit(player, clamped, before));
        if (limited < clamped) {
            clamped = limited;
            reason = RelationshipReasons.RIVAL;
        }
        // The value is stored and the notifier runs even when it equals the previous value. Only
        // the history and the hook are skipped in that case.
        relationships.put(player, clamped);
        changed();
        // The very first value for a player (before is null) fires the hook but adds no history
        // entry, since there is no delta to record. An unchanged value fires neither.
        if (before == null || before != clamped) {
            // The delta is recorded after clamping and limiting. For example, a change from 10 to
            // 25 records 15.
            if (before != null) recordChange(player, clamped - before, reason);
            onRelationship.changed(player, clamped, before, reason);
        }
        return clamped;
    }

    private void recordChange(UUID player, int delta, @Nullable Component reason) {
        List<RelationshipChange> history = relationshipHistory.computeIfAbsent(player, p -> new ArrayList<>());
        history.add(new RelationshipChange(delta, Optional.ofNullable(reason), clock.getAsLong()));
        while (history.size() > HISTORY_LIMIT) history.remove(0);
    }

    /// What changed this player's trust in this NPC, oldest first, most recent
    /// last. Empty for a player who never caused a change.
    public List<RelationshipChange> relationshipHistory(UUID player) {
        List<RelationshipChange> history = relationshipHistory.get(player);
        return history == null ? List.of() : List.copyOf(history);
    }

    /// Adds to a player's relationship (starting from zero), clamped to the valid
    /// trust range and capped by the attached limiter (see
    /// [#setRelationship(UUID, int)]).
    public int addRelationship(UUID player, int delta) {
        return addRelationship(player, delta, null);
    }

    /// [#addRelationship(UUID, int)], naming `reason` for the relationship
    /// history.
    public int addRelationship(UUID player, int delta, @Nullable Component reason) {
        // A player with no value yet starts from 0.
        return setRelationship(player, Relationship.add(relationships.getOrDefault(player, 0), delta), reason);
    }

    // -- NPC-to-NPC relationships ----------------------------------------

    /// How this NPC feels about another NPC, `empty` when they never interacted.
    /// The mirror of a player [#relationship(UUID)].
    public OptionalInt npcRelationship(Identifier other) {
        Integer value = npcRelationships.get(other);
        return value == null ? OptionalInt.empty() : OptionalInt.of(value);
    }

    /// Live view of all NPC relationships (other NPC's id to value).
    public Map<Identifier, Integer> npcRelationships() {
        return Collections.unmodifiableMap(npcRelationships);
    }

    /// Sets how this NPC feels about another NPC, clamped to the valid range.
    public int setNpcRelationship(Identifier other, int value) {
        int clamped = Relationship.clamp(value);
        npcRelationships.put(other, clamped);
        changed();
        return clamped;
    }

    /// Adds to how this NPC feels about another NPC (starting from zero),
    /// clamped to the valid range.
    public int addNpcRelationship(Identifier other, int delta) {
        // Another NPC with no value yet starts from 0.
        return setNpcRelationship(other, Relationship.add(npcRelationships.getOrDefault(other, 0), delta));
    }

    // -- story memory ----------------------------------------------------

    /// A story fact, `empty` when never stored.
    public Optional<MemoryValue> memory(MemoryScope scope, UUID player, String key) {
        // The result is empty both when the player has no memory layer and when the key is absent.
        // A missing layer is not created by this lookup.
        return Optional.ofNullable(memoryMap(scope, player, false)).map(m -> m.get(key));
    }

    /// Live view of NPC-wide memory.
    public Map<String, MemoryValue> worldMemory() {
        return Collections.unmodifiableMap(worldMemory);
    }

    /// Copy of the facts personally known to one player (possibly empty).
    public Map<String, MemoryValue> playerMemory(UUID player) {
        Map<String, MemoryValue> memory = playerMemory.get(player);
        return memory == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(memory));
    }

    /// Every player who has a personal memory layer with this NPC.
    public Set<UUID> rememberedPlayers() {
        return Collections.unmodifiableSet(playerMemory.keySet());
    }

    /// Stores a story fact under `scope`, the addressed player and `key`.
    public void remember(MemoryScope scope, UUID player, String key, MemoryValue value) {
        remember(scope, player, key, value, Optional.empty());
    }

    /// [#remember(MemoryScope, UUID, String, MemoryValue)], optionally recording
    /// the `cause` of the fact.
    public void remember(MemoryScope scope, UUID player, String key, MemoryValue value, Optional<Identifier> cause) {
        remember(scope, player, key, value, cause, false, 0L);
    }

    /// Stores a first-hand fact; when `shared` it is marked as shareable at
    /// `gameTime` (see [#shareableMemories]).
    public void remember(MemoryScope scope, UUID player, String key,
                         MemoryValue value, Optional<Identifier> cause, boolean shared, long gameTime) {
        // For WORLD scope the player argument is never read, so it may be null.
        memoryMap(scope, player, true).put(key, value);
        String causeKey = causeKey(scope, player, key);
        // Storing a fact again without a cause removes any earlier cause. Storing it unshared
        // removes any earlier provenance. The latest call fully defines the fact's metadata.
        if (cause.isPresent()) memoryCauses.put(causeKey, cause.get());
        else memoryCauses.remove(causeKey);
        if (shared) memoryMeta.put(causeKey, MemoryProvenance.firstHandShared(gameTime));
        else memoryMeta.remove(causeKey);
        changed();
    }

    /// Stores a fact brought in from elsewhere with its [MemoryProvenance],
    /// replacing any recorded cause and provenance of an existing fact.
    public void hear(MemoryScope scope, UUID player, String key,
                     MemoryValue value, MemoryProvenance provenance) {
        memoryMap(scope, player, true).put(key, value);
        String causeKey = causeKey(scope, player, key);
        memoryCauses.remove(causeKey);
        memoryMeta.put(causeKey, provenance);
        changed();
    }

    /// How this fact reached the NPC, `empty` when no provenance was recorded.
    public Optional<MemoryProvenance> memoryProvenance(MemoryScope scope, UUID player, String key) {
        return Optional.ofNullable(memoryMeta.get(causeKey(scope, player, key)));
    }

    /// Every stored fact whose provenance marks it as shared. See
    /// [MemoryProvenance#shared].
    public List<SharedMemory> shareableMemories() {
        List<SharedMemory> out = new ArrayList<>();
        worldMemory.forEach((key, value) -> {
            // World memory has no player, so null is passed to causeKey and to SharedMemory.
            MemoryProvenance p = memoryMeta.get(causeKey(MemoryScope.WORLD, null, key));
            if (p != null && p.shared()) out.add(new SharedMemory(MemoryScope.WORLD, null, key, value, p));
        });
        playerMemory.forEach((player, memory) -> memory.forEach((key, value) -> {
            MemoryProvenance p = memoryMeta.get(causeKey(MemoryScope.PLAYER, player, key));
            if (p != null && p.shared()) out.add(new SharedMemory(MemoryScope.PLAYER, player, key, value, p));
        }));
        return out;
    }

    /// The last time this NPC gossiped with `other`, `empty` if they never did
    /// this session.
    public OptionalLong lastGossip(Identifier other) {
        Long t = lastGossip.get(other);
        return t == null ? OptionalLong.empty() : OptionalLong.of(t);
    }

    /// Records that this NPC gossiped with `other` at `gameTime`.
    public void setLastGossip(Identifier other, long gameTime) {
        // No change notification is sent, because gossip times are not persisted.
        lastGossip.put(other, gameTime);
    }

    /// Which quest or dialogue caused the fact, `empty` for untracked facts.
    public Optional<Identifier> memoryCause(MemoryScope scope, UUID player, String key) {
        return Optional.ofNullable(memoryCauses.get(causeKey(scope, player, key)));
    }

    private static String causeKey(MemoryScope scope, UUID player, String key) {
        // Builds the key shared by memoryCauses and memoryMeta. World keys ignore the player, so a
        // key "gift" becomes "w:gift". Player keys become "p:", the UUID, ":" and the key, so the
        // same key for two players never collides.
        return scope == MemoryScope.WORLD ? "w:" + key : "p:" + player + ":" + key;
    }

    public boolean forget(MemoryScope scope, UUID player, String key) {
        Map<String, MemoryValue> memory = memoryMap(scope, player, false);
        // False both when there is no player layer and when the key is absent. In both cases
        // nothing is notified.
        if (memory == null || memory.remove(key) == null) return false;
        memoryCauses.remove(causeKey(scope, player, key));
        memoryMeta.remove(causeKey(scope, player, key));
        // A player layer that has lost its last fact is dropped entirely.
        if (scope == MemoryScope.PLAYER && memory.isEmpty()) playerMemory.remove(player);
        changed();
        return true;
    }

    private Map<String, MemoryValue> memoryMap(MemoryScope scope, UUID player, boolean create) {
        if (scope == MemoryScope.WORLD) return worldMemory;
        return create
                ? playerMemory.computeIfAbsent(player, p -> new HashMap<>())
                : playerMemory.get(player);
    }

    // -- concessions -----------------------------------------------------

    /// Marks hurt as allowed for a player.
    /// `OptionalLong#empty()` means until further notice.
    public void allowHurt(UUID player, OptionalLong until) {
        // An empty `until` is stored as NO_EXPIRY. A new call replaces any earlier end time for
        // that player.
        allowedHurt.put(player, until.isPresent() ? until.getAsLong() : NO_EXPIRY);
        changed();
    }

    public boolean forbidHurt(UUID player) {
        if (allowedHurt.remove(player) == null) return false;
        changed();
        return true;
    }

    public boolean isHurtAllowed(UUID player, long gameTime) {
        Long until = allowedHurt.get(player);
        // The expiry time itself is already forbidden. With an end time of 1000, hurt is allowed
        // at game time 999 but not at 1000.
        return until != null && (until == NO_EXPIRY || gameTime < until);
    }

    public Map<UUID, OptionalLong> allowedHurt() {
        Map<UUID, OptionalLong> out = new LinkedHashMap<>();
        // NO_EXPIRY is turned back into an empty OptionalLong, so callers never see the stored -1.
        allowedHurt.forEach((player, until) -> out.put(player, until == NO_EXPIRY ? OptionalLong.empty() : OptionalLong.of(until)));
        return Collections.unmodifiableMap(out);
    }

    // -- delays and confirmations ----------------------------------------

    /// Game time when the player's pending delay elapses, `empty` without a
    /// delay in flight.
    public OptionalLong pendingDelay(UUID player) {
        Long due = pendingDelays.get(player);
        return due == null ? OptionalLong.empty() : OptionalLong.of(due);
    }

    public Map<UUID, Long> pendingDelays() {
        return Collections.unmodifiableMap(pendingDelays);
    }

    /**
     * A stepped delay is returned as stored. A plain one is rebuilt from its due time.
     */
    public Optional<StoryDelay> pendingDelayState(UUID player) {
        StoryDelay steps = pendingDelaySteps.get(player);
        if (steps != null) return Optional.of(steps);
        Long due = pendingDelays.get(player);
        return due == null ? Optional.empty() : Optional.of(StoryDelay.ofTicks(due));
    }

    /// Starts a player's story delay due at `due`, returning `false` when one
    /// is already active.
    public boolean startDelay(UUID player, long due) {
        return startDelay(player, StoryDelay.ofTicks(due), null);
    }

    /// [#startDelay(UUID, long)], but remembers that `due` was set against
    /// `dimension`'s clock.
    public boolean startDelay(UUID player, long due, ResourceKey<Level> dimension) {
        return startDelay(player, StoryDelay.ofTicks(due), dimension);
    }

    /// [#startDelay(UUID, long, ResourceKey)] for a full [StoryDelay]; a `null`
    /// dimension records none.
    public boolean startDelay(UUID player, StoryDelay delay, @Nullable ResourceKey<Level> dimension) {
        // The "already active" test looks at pendingDelays alone, because every delay, stepped or
        // not, has an entry there.
        if (pendingDelays.containsKey(player)) return false;
        putDelay(player, delay);
        if (dimension != null) pendingDelayDimensions.put(player, dimension);
        changed();
        return true;
    }

    /**
     * Keeps the two delay maps consistent. pendingDelays always holds the due time of every delay.
     * pendingDelaySteps holds only delays that have steps, so a delay that loses its steps is
     * removed there.
     */
    private void putDelay(UUID player, StoryDelay delay) {
        pendingDelays.put(player, delay.due());
        if (delay.hasSteps()) pendingDelaySteps.put(player, delay);
        else pendingDelaySteps.remove(player);
    }

    /// Advances every pending multi-step delay to `now` and `dayTime`; delays
    /// without steps are untouched.
    ///
    /// Returns whether anything changed.
    public boolean advanceDelays(long now, long dayTime) {
        // With no stepped delays, nothing is copied and nothing is notified.
        if (pendingDelaySteps.isEmpty()) return false;
        boolean changed = false;
        // The entries are copied before looping because putDelay may remove a key from
        // pendingDelaySteps. Removing a key while iterating the live entry set would throw
        // ConcurrentModificationException.
        for (var e : List.copyOf(pendingDelaySteps.entrySet())) {
            StoryDelay after = e.getValue().advance(now, dayTime);
            // An identity comparison is used here. A delay whose advance returns the same instance
            // counts as unchanged and is not rewritten.
            if (after == e.getValue()) continue;
            putDelay(e.getKey(), after);
            changed = true;
        }
        // Listeners are notified at most once, however many delays advanced.
        if (changed) changed();
        return changed;
    }

    /// The dimension given to [#startDelay], `empty` when none was.
    public Optional<ResourceKey<Level>> pendingDelayDimension(UUID player) {
        return Optional.ofNullable(pendingDelayDimensions.get(player));
    }

    public boolean clearDelay(UUID player) {
        // The dimension and step entries are cleared before the check, so they are removed even
        // when no due time is recorded.
        pendingDelayDimensions.remove(player);
        pendingDelaySteps.remove(player);
        if (pendingDelays.remove(player) == null) return false;
        changed();
        return true;
    }

    @Override
    public String toString() {
        // Only counts are shown, so player ids and memory never appear in logs.
        return "NpcState[" + status + ", met=" + met.size() + ", relationships=" + relationships.size() + "]";
    }

    /// When, where and why the NPC died or was downed.
    public record Death(long time, ResourceKey<Level> dimension, BlockPos pos, String cause) {

        public static final Codec<Death> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("time").forGetter(Death::time),
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Death::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Death::pos),
                Codec.STRING.optionalFieldOf("cause", "").forGetter(Death::cause)
        ).apply(i, Death::new));

    }

    /// Where the NPC lives.
    public record Home(ResourceKey<Level> dimension, BlockPos pos) {

        public static final Codec<Home> CODEC = RecordCodecBuilder.create(i -> i.group(
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Home::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Home::pos)
        ).apply(i, Home::new));

    }

    /// A home built from a structure: which one, and its bounding box.
    public record HomeStructure(Identifier structure, BoundingBox box) {

        public static final Codec<HomeStructure> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("structure").forGetter(HomeStructure::structure),
                BoundingBox.CODEC.fieldOf("box").forGetter(HomeStructure::box)
        ).apply(i, HomeStructure::new));

    }

    /// A structure waiting to be placed: structure id, dimension, box and the
    /// game time it was requested.
    public record PendingStructure(
            Identifier structure,
            ResourceKey<Level> dimension,
            BoundingBox box,
            long since
    ) {

        /// A missing `since` reads as `0`.
        public static final Codec<PendingStructure> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("structure").forGetter(PendingStructure::structure),
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(PendingStructure::dimension),
                BoundingBox.CODEC.fieldOf("box").forGetter(PendingStructure::box),
                Codec.LONG.optionalFieldOf("since", 0L).forGetter(PendingStructure::since)
        ).apply(i, PendingStructure::new));

    }

    /// The NPC's form: where it is and, optionally, the entity bound to it.
    public record Form(
            ResourceKey<Level> dimension,
            BlockPos pos,
            Optional<UUID> entity
    ) {

        public static final Codec<Form> CODEC = RecordCodecBuilder.create(i -> i.group(
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Form::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Form::pos),
                UUIDUtil.STRING_CODEC.optionalFieldOf("entity").forGetter(Form::entity)
        ).apply(i, Form::new));

    }

    /// Where an NPC's form is physically represented in the world, what kind of
    /// thing carries it and, optionally, its holder.
    public record FormSpot(
            ResourceKey<Level> dimension,
            BlockPos pos,
            Kind kind,
            Optional<UUID> holder
    ) {

        public static final Codec<FormSpot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(FormSpot::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(FormSpot::pos),
                Kind.CODEC.fieldOf("kind").forGetter(FormSpot::kind),
                UUIDUtil.STRING_CODEC.optionalFieldOf("holder").forGetter(FormSpot::holder)
        ).apply(i, FormSpot::new));

        /// What carries the form.
        public enum Kind {
            BLOCK,
            ITEM,
            PLAYER,
            MOB,
            CONTAINER;

            public static final Codec<Kind> CODEC = WoverCodecs.enumOf(Kind.class);
        }
    }

    /// The phase of a schedule visit.
    public enum VisitPhase {
        ARRIVING,
        STAYING,
        LEAVING;

        public static final Codec<VisitPhase> CODEC = WoverCodecs.enumOf(VisitPhase.class);
    }

    /// A schedule visit: the visited player, its time window, the current phase
    /// and when it began, and whether the NPC was talked to.
    public record Visit(Optional<UUID> player, long start, long end, VisitPhase phase, long phaseSince, boolean talked) {

        public static final Codec<Visit> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.STRING_CODEC.optionalFieldOf("player").forGetter(Visit::player),
                Codec.LONG.fieldOf("start").forGetter(Visit::start),
                Codec.LONG.fieldOf("end").forGetter(Visit::end),
                VisitPhase.CODEC.optionalFieldOf("phase", VisitPhase.ARRIVING).forGetter(Visit::phase),
                Codec.LONG.optionalFieldOf("phase_since", 0L).forGetter(Visit::phaseSince),
                Codec.BOOL.optionalFieldOf("talked", false).forGetter(Visit::talked)
        ).apply(i, Visit::new));

        /**
         * Moving to a new phase restarts phaseSince at `now` and keeps the talked flag.
         */
        public Visit with(VisitPhase phase, long now) {
            return new Visit(player, start, end, phase, now, talked);
        }

        public Visit withTalked() {
            return new Visit(player, start, end, phase, phaseSince, true);
        }
    }

    /// One recorded relationship change: its delta, optional reason and time.
    public record RelationshipChange(int delta, Optional<Component> reason, long time) {

        public static final Codec<RelationshipChange> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("delta").forGetter(RelationshipChange::delta),
                ComponentSerialization.CODEC.optionalFieldOf("reason").forGetter(RelationshipChange::reason),
                Codec.LONG.optionalFieldOf("time", 0L).forGetter(RelationshipChange::time)
        ).apply(i, RelationshipChange::new));

    }

    @FunctionalInterface
    interface RelationshipHook {
        /**
         * before is null for a player's first value.
         */
        void changed(UUID player, int value, Integer before, @Nullable Component reason);
    }

    @FunctionalInterface
    interface RelationshipLimiter {
        /**
         * The returned value can only lower `proposed`. A higher answer is ignored by
         * setRelationship.
         */
        int limit(UUID player, int proposed, Integer before);
    }

    /// A shareable fact; `player` is `null` for world-scope memory.
    public record SharedMemory(MemoryScope scope, UUID player, String key, MemoryValue value,
                               MemoryProvenance provenance) {
    }

}
