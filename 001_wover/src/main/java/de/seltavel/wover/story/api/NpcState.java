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

/**
 * The persistent story-state of one {@link NpcDefinition} inside a world: who it met and when, its
 * relationships, its memory, and where (and whether) the entity currently exists.
 *
 * <p>A plain mutable object; every persisted mutation runs the attached change hook.
 */
public final class NpcState {
    /**
     * World-memory keys of a player bond; {@link #forgetPlayer} clears them together with the bonded
     * player.
     */
    public static final String BONDED_PLAYER = "bonded_player";
    /**
     * This is the game time the bond was made. forgetPlayer removes it together with
     * BONDED_PLAYER.
     */
    public static final String BONDED_AT = "bonded_at";

    /** Maximum retained {@link RelationshipChange}s per player — the rest drop oldest-first. */
    public static final int HISTORY_LIMIT = 8;

    /**
     * Sentinel stored in allowedHurt for a permission without expiry. It is persisted as-is in
     * allowed_hurt.
     */
    private static final long NO_EXPIRY = -1L;

    /**
     * Time source for relationship-change, spawn and revive timestamps; 0 until set.
     */
    private static volatile LongSupplier clock = () -> 0L;

    /** Sets the time source; {@code null} restores the default of 0. */
    @ApiStatus.Internal
    public static void setClock(@Nullable LongSupplier time) {
        // The clock is volatile so that a clock set on one thread is seen by the threads reading
        // timestamps.
        clock = time == null ? () -> 0L : time;
    }

    /**
     * unboundedMap keys are written as strings, hence the string form of the UUID as the key
     * codec.
     */
    private static final Codec<Map<UUID, Long>> LONG_BY_PLAYER =
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.LONG);

    // Clamping decode: a saved value outside the current bounds lands at the nearest bound instead of
    // failing the whole NPC state load.
    private static final Codec<Map<UUID, Integer>> INT_BY_PLAYER = Codec.unboundedMap(
            UUIDUtil.STRING_CODEC,
            Relationship.CLAMPING_CODEC
    );

    private static final Codec<Map<String, MemoryValue>> MEMORY = Codec.unboundedMap(
            Codec.STRING,
            MemoryValue.STORAGE_CODEC
    );

    /**
     * RecordCodecBuilder groups take at most 16 fields, so the state is split across two codecs.
     * This one decodes the first 16 fields through the private constructor, and CODEC below layers
     * the remaining fields onto the instance it returns. A new persisted field goes into CODEC's
     * group and its apply block, and into isPristine, reset and resetStory as fits.
     */
    private static final MapCodec<NpcState> MAIN_CODEC =
            RecordCodecBuilder.mapCodec(point -> point
                    .group(
                            NpcStatus.CODEC.optionalFieldOf("status", NpcStatus.UNSPAWNED)
                                           .forGetter(s -> s.status),
                            UUIDUtil.STRING_CODEC.optionalFieldOf("entity").forGetter(s -> s.entity),
                            Level.RESOURCE_KEY_CODEC.optionalFieldOf("last_dimension")
                                                    .forGetter(s -> s.lastDimension),
                            BlockPos.CODEC.optionalFieldOf("last_pos").forGetter(s -> s.lastPos),
                            LONG_BY_PLAYER.optionalFieldOf("met", Map.of()).forGetter(o -> o.met),
                            INT_BY_PLAYER.optionalFieldOf("relationships", Map.of())
                                         .forGetter(o -> o.relationships),
                            Codec.unboundedMap(Identifier.CODEC, Relationship.CLAMPING_CODEC)
                                 .optionalFieldOf("npc_relationships", Map.of())
                                 .forGetter(o -> o.npcRelationships),
                            MEMORY.optionalFieldOf("memory_world", Map.of()).forGetter(o -> o.worldMemory),
                            Codec.unboundedMap(UUIDUtil.STRING_CODEC, MEMORY)
                                 .optionalFieldOf("memory_player", Map.of())
                                 .forGetter(o -> o.playerMemory),
                            LONG_BY_PLAYER.optionalFieldOf("pending_delays", Map.of())
                                          .forGetter(o -> o.pendingDelays),
                            Death.CODEC.optionalFieldOf("death").forGetter(o -> o.death),
                            Home.CODEC.optionalFieldOf("home").forGetter(o -> o.home),
                            BlockPos.CODEC.optionalFieldOf("bed").forGetter(o -> o.bed),
                            Form.CODEC.optionalFieldOf("form").forGetter(o -> o.form),
                            Codec.INT.optionalFieldOf("generation", 0).forGetter(o -> o.generation),
                            NpcStatus.CODEC.optionalFieldOf("suspended_from")
                                           .forGetter(o -> o.suspendedFrom)
                    )
                    .apply(
                            point,
                            (status, entity, lastDimension, lastPos, met, relationships, npcRelationships,
                             worldMemory, playerMemory, pendingDelays, death, home, bed, form, generation,
                             suspendedFrom
                            ) -> new NpcState(
                                    status, entity, lastDimension, lastPos, met, relationships,
                                    npcRelationships, worldMemory, playerMemory, pendingDelays, death,
                                    home, bed, form, generation, suspendedFrom
                            )
                    )
            );

    /**
     * Persistence codec for the whole state. Decoded instances start with no-op hooks; {@link #attach}
     * wires the change hook.
     */
    public static final Codec<NpcState> CODEC =
            RecordCodecBuilder.create(point -> point.group(
                    MAIN_CODEC.forGetter(s -> s),
                    Codec.unboundedMap(Codec.STRING, Identifier.CODEC)
                         .optionalFieldOf("memory_causes", Map.of())
                         .forGetter(s -> s.memoryCauses),
                    Codec.unboundedMap(Codec.STRING, MemoryProvenance.CODEC)
                         .optionalFieldOf("memory_meta", Map.of())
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
                    HomeStructure.CODEC.optionalFieldOf("home_structure")
                                       .forGetter(s -> s.homeStructure),
                    Codec.LONG.optionalFieldOf("spawned_at").forGetter(s -> s.spawnedAt),
                    Codec.LONG.optionalFieldOf("revived_at").forGetter(s -> s.revivedAt),
                    FormSpot.CODEC.optionalFieldOf("form_spot").forGetter(s -> s.formSpot),
                    PendingStructure.CODEC.listOf().optionalFieldOf("pending_structures", List.of())
                                          .forGetter(s -> s.pendingStructures)
            ).apply(point, (
                    s, causes, meta, allowed, history, delayDimensions, visit, away, visibility,
                    homeStructure, spawnedAt, revivedAt, formSpot, pendingStructures
            ) -> {
                // The decoded lists and maps may be immutable, so their contents are copied into
                // this instance's own mutable collections rather than assigned. Later add, remove
                // and put calls depend on that.
                s.pendingStructures.addAll(pendingStructures);
                s.formSpot = formSpot;
                s.spawnedAt = spawnedAt;
                s.revivedAt = revivedAt;
                s.homeStructure = homeStructure;
                s.visibility = visibility;
                s.visit = visit;
                s.awaySince = away;
                s.pendingDelayDimensions.putAll(delayDimensions);
                s.memoryCauses.putAll(causes);
                s.memoryMeta.putAll(meta);
                s.allowedHurt.putAll(allowed);
                // Each history list is copied into an ArrayList because recordChange appends to it
                // and removes index 0 in place.
                history.forEach((player, changes) ->
                        s.relationshipHistory.put(player, new ArrayList<>(changes)));
                return s;
            }));

    private NpcStatus status;
    private Optional<UUID> entity;
    private Optional<ResourceKey<Level>> lastDimension;
    private Optional<BlockPos> lastPos;

    /**
     * Insertion order is kept, so encounters iterate and encode in first-met order.
     */
    private final Map<UUID, Long> met = new LinkedHashMap<>();
    private final Map<UUID, Integer> relationships = new LinkedHashMap<>();
    /**
     * Standings this NPC holds toward other NPCs, keyed by the other NPC's definition id.
     */
    private final Map<Identifier, Integer> npcRelationships = new LinkedHashMap<>();
    private final Map<String, MemoryValue> worldMemory = new LinkedHashMap<>();
    private final Map<UUID, Map<String, MemoryValue>> playerMemory = new LinkedHashMap<>();

    /** Pending delays: player → due game time. */
    private final Map<UUID, Long> pendingDelays = new LinkedHashMap<>();

    /** Dimension each pending delay was scheduled in, when one was recorded. */
    private final Map<UUID, ResourceKey<Level>> pendingDelayDimensions = new LinkedHashMap<>();

    /**
     * Why each remembered fact was learned (key = {@link #causeKey}). Absent = no cause was recorded.
     */
    private final Map<String, Identifier> memoryCauses = new LinkedHashMap<>();

    /**
     * How each remembered fact was learned (key = {@link #causeKey}) — shared first-hand, or heard from
     * another NPC. Absent = the fact is not offered for gossip.
     */
    private final Map<String, MemoryProvenance> memoryMeta = new LinkedHashMap<>();

    /**
     * Per-player permission to hurt this NPC: player → absolute game-time expiry, with
     * {@link #NO_EXPIRY} meaning permanent.
     */
    private final Map<UUID, Long> allowedHurt = new LinkedHashMap<>();

    /** Relationship changes per player, newest last, bounded by {@link #HISTORY_LIMIT}. */
    private final Map<UUID, List<RelationshipChange>> relationshipHistory = new LinkedHashMap<>();

    /**
     * Game time this NPC last gossiped with another NPC. Not persisted.
     */
    private final Map<Identifier, Long> lastGossip = new HashMap<>();

    private Optional<Death> death;
    private Optional<Home> home;
    private Optional<BlockPos> bed;
    private Optional<Form> form;
    /** The place the current form occupies, if any. */
    private Optional<FormSpot> formSpot = Optional.empty();
    /** Form generation — lets a stale deferred form cleanup recognise that it is outdated. */
    private int generation;
    /** Status snapshotted by {@link #suspend()} so {@link #resume()} restores it. */
    private Optional<NpcStatus> suspendedFrom;

    /**
     * The current visit, and the game time the NPC left the world while travelling.
     */
    private Optional<Visit> visit = Optional.empty();
    private Optional<Long> awaySince = Optional.empty();

    /** Hide/show override: empty = follow the definition's default. */
    private Optional<NpcVisibility> visibility = Optional.empty();

    /**
     * The generated house this NPC lives in, if any.
     */
    private Optional<HomeStructure> homeStructure = Optional.empty();

    /** Game time of the first spawn. */
    private Optional<Long> spawnedAt = Optional.empty();
    /** Game time of the last revive. */
    private Optional<Long> revivedAt = Optional.empty();

    /**
     * Structure builds still to deliver for this NPC. Persisted.
     */
    private final List<PendingStructure> pendingStructures = new ArrayList<>();

    // Runtime hooks, not persisted; attached after creation.
    private Runnable onChange = () -> {};
    // The relationship hook receives relationship changes; the limiter caps proposed values.
    private RelationshipHook onRelationship = (player, value, before, reason) -> {};
    /**
     * The default limiter returns the proposal, so nothing is capped until attachLimiter runs.
     */
    private RelationshipLimiter limiter = (player, proposed, before) -> proposed;

    /**
     * Fresh state with default (empty, unspawned) values.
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
        // Each player bucket is copied into its own LinkedHashMap so remember, hear and forget can
        // write into it. The incoming maps, whether decoded or Map.of, may not accept writes.
        playerMemory.forEach((player, memory) -> this.playerMemory.put(player, new LinkedHashMap<>(memory)));
        this.pendingDelays.putAll(pendingDelays);
        this.death = death;
        this.home = home;
        this.bed = bed;
        this.form = form;
        this.generation = generation;
        this.suspendedFrom = suspendedFrom;
    }

    /** @param onChange runs after each persisted mutation. */
    void attach(Runnable onChange) {
        this.onChange = onChange;
    }

    /** Wires the relationship limiter. */
    void attachLimiter(RelationshipLimiter limiter) {
        this.limiter = limiter;
    }

    /** Wires the relationship-change hook. */
    void attachRelationship(RelationshipHook onRelationship) {
        this.onRelationship = onRelationship;
    }

    private void changed() {
        onChange.run();
    }

    // ----- whole-record ---------------------------------------------------

    /**
     * True when the state carries no story data — every persisted field is at its default, position
     * fields included.
     */
    public boolean isPristine() {
        // This must name every persisted field: resetStory returns early on a pristine state, so a
        // field left out here could keep data through a reset. lastGossip is not persisted and is
        // not checked.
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
                && homeStructure.isEmpty()
                && spawnedAt.isEmpty()
                && revivedAt.isEmpty()
                && pendingStructures.isEmpty();
    }

    // ----- lifecycle ----------------------------------------------------

    public NpcStatus status() {
        return status;
    }

    /**
     * Sets the status directly; no-op when it is unchanged.
     */
    public void setStatus(NpcStatus status) {
        if (this.status == status) {
            return;
        }
        this.status = status;
        changed();
    }

    /** Whether the current status counts as available. */
    public boolean isAvailable() {
        return status.isAvailable();
    }

    public Optional<UUID> entity() {
        return entity;
    }

    public Optional<ResourceKey<Level>> lastDimension() {
        return lastDimension;
    }

    public Optional<BlockPos> lastPos() {
        return lastPos;
    }

    /** Records that an instance of the definition now exists in a world. */
    public void bindEntity(UUID entity, ResourceKey<Level> dimension, BlockPos pos) {
        // This is checked before status is overwritten below. Only a rebind after DOWNED or DEAD
        // counts as a revive and starts a new form generation.
        if (status == NpcStatus.DOWNED || status == NpcStatus.DEAD) {
            // New body, new generation: deferred cleanup of the old form must not despawn this one.
            generation++;
            form = Optional.empty();
            formSpot = Optional.empty();
            revivedAt = Optional.of(clock.getAsLong());
        }
        // spawnedAt is set once, on the first bind from UNSPAWNED. Later spawns after unbindEntity
        // keep the original time.
        if (status == NpcStatus.UNSPAWNED && spawnedAt.isEmpty()) {
            spawnedAt = Optional.of(clock.getAsLong());
        }
        status = NpcStatus.ALIVE;
        this.entity = Optional.of(entity);
        lastDimension = Optional.of(dimension);
        // immutable() ensures that a mutable position passed in cannot change the stored one
        // afterwards.
        lastPos = Optional.of(pos.immutable());
        // Binding clears the death record and the travel time, so isTravelling turns false.
        death = Optional.empty();
        awaySince = Optional.empty();
        changed();
    }

    // ----- visits -------------------------------------------------------

    /** The current visit, or empty between visits. */
    public Optional<Visit> visit() {
        return visit;
    }

    public void setVisit(Optional<Visit> visit) {
        if (visit.equals(this.visit)) {
            return;
        }
        this.visit = visit;
        changed();
    }

    // ----- travelling ---------------------------------------------------

    /** Game time the NPC left the world, while it is away. */
    public Optional<Long> awaySince() {
        return awaySince;
    }

    /** True from {@link #leave} until an entity is bound again or the lifecycle moves on. */
    public boolean isTravelling() {
        return awaySince.isPresent();
    }

    /**
     * Records that a living NPC left the world at {@code now}: the entity and any visit are dropped,
     * the status stays ALIVE. No-op unless ALIVE.
     */
    public void leave(long now) {
        if (status != NpcStatus.ALIVE) {
            return;
        }
        entity = Optional.empty();
        visit = Optional.empty();
        awaySince = Optional.of(now);
        changed();
    }

    // ----- form repair --------------------------------------------------

    /**
     * Overwrites the form and its generation.
     */
    public void restoreForm(Optional<Form> form, int generation) {
        this.form = form;
        this.generation = generation;
        changed();
    }

    /**
     * Returns the NPC to unspawned, dropping entity, last position, visit and travel time, while
     * relationships and memory survive.
     */
    public void unbindEntity() {
        // The death record, form, home, bed and generation are left as they are.
        status = NpcStatus.UNSPAWNED;
        entity = Optional.empty();
        lastDimension = Optional.empty();
        lastPos = Optional.empty();
        visit = Optional.empty();
        awaySince = Optional.empty();
        changed();
    }

    /**
     * Records the last known position.
     */
    public void setLastSeen(ResourceKey<Level> dimension, BlockPos pos) {
        lastDimension = Optional.of(dimension);
        lastPos = Optional.of(pos.immutable());
        changed();
    }

    /** The last recorded death or knockdown. */
    public Optional<Death> death() {
        return death;
    }

    /** The {@link Death} record while the NPC is downed, else empty. */
    public Optional<Death> downed() {
        // A DEAD NPC's record is still returned by death(), but not here.
        return status == NpcStatus.DOWNED ? death : Optional.empty();
    }

    /**
     * Knocks the NPC out: the entity is dropped and the death record kept until it is bound again.
     */
    public void down(Death info) {
        status = NpcStatus.DOWNED;
        entity = Optional.empty();
        formSpot = Optional.empty();
        visit = Optional.empty();
        awaySince = Optional.empty();
        death = Optional.of(info);
        // The last known position moves to the knockdown spot taken from the record.
        lastDimension = Optional.of(info.dimension());
        lastPos = Optional.of(info.pos());
        changed();
    }

    /**
     * Undoes {@link #down}: the status bookkeeping is wiped back to unspawned. No-op unless still
     * DOWNED.
     */
    public void undoDown() {
        if (status != NpcStatus.DOWNED) {
            return;
        }
        status = NpcStatus.UNSPAWNED;
        death = Optional.empty();
        lastDimension = Optional.empty();
        lastPos = Optional.empty();
        // The generation is not changed here, unlike in bindEntity after a knockdown.
        form = Optional.empty();
        formSpot = Optional.empty();
        changed();
    }

    /** Their home, if one was set. */
    public Optional<Home> home() {
        return home;
    }

    public void setHome(ResourceKey<Level> dimension, BlockPos pos) {
        // The new home is compared by value, so setting the same dimension and coordinates again
        // runs no hook.
        Optional<Home> next = Optional.of(new Home(dimension, pos.immutable()));
        if (next.equals(home)) {
            return;
        }
        home = next;
        changed();
    }

    /** The generated house this NPC lives in, if any. */
    public Optional<HomeStructure> homeStructure() {
        return homeStructure;
    }

    public void setHomeStructure(Optional<HomeStructure> homeStructure) {
        if (homeStructure.equals(this.homeStructure)) {
            return;
        }
        this.homeStructure = homeStructure;
        changed();
    }

    /** A snapshot of the structure builds still pending. */
    public List<PendingStructure> pendingStructures() {
        // This returns a copy, so changing the returned list does not touch the queue.
        return List.copyOf(pendingStructures);
    }

    /** Queues a streamed build; false when the exact (dimension, box) is already queued. */
    public boolean addPendingStructure(PendingStructure pending) {
        for (PendingStructure p : pendingStructures) {
            // Only dimension and box decide a duplicate. The same box queued again with a
            // different structure id or since time is still rejected.
            if (p.dimension().equals(pending.dimension()) && p.box().equals(pending.box())) {
                return false;
            }
        }
        pendingStructures.add(pending);
        changed();
        return true;
    }

    /** Drops a delivered entry; false when it wasn't queued. */
    public boolean removePendingStructure(PendingStructure pending) {
        // Removal uses record equality, so all four fields must match the queued entry.
        if (!pendingStructures.remove(pending)) {
            return false;
        }
        changed();
        return true;
    }

    /** Forgets every pending build. */
    public void clearPendingStructures() {
        if (pendingStructures.isEmpty()) {
            return;
        }
        pendingStructures.clear();
        changed();
    }

    /**
     * The NPC's bed position, if set.
     */
    public Optional<BlockPos> bed() {
        return bed;
    }

    public void setBed(Optional<BlockPos> bed) {
        // Positions are made immutable before comparing, so equal coordinates held in a mutable
        // position count as unchanged.
        Optional<BlockPos> next = bed.map(BlockPos::immutable);
        if (next.equals(this.bed)) {
            return;
        }
        this.bed = next;
        changed();
    }

    /** The hide/show override, or empty when the definition's default rules. */
    public Optional<NpcVisibility> visibility() {
        return visibility;
    }

    /** The effective visibility: this state's override, else the definition's default. */
    public NpcVisibility visibility(@Nullable NpcDefinition definition) {
        // With no definition and no override, the result is NONE.
        return visibility.orElse(definition == null ? NpcVisibility.NONE : definition.visibility());
    }

    public void setVisibility(Optional<NpcVisibility> visibility) {
        if (visibility.equals(this.visibility)) {
            return;
        }
        this.visibility = visibility;
        changed();
    }

    /**
     * Marks the NPC as killed. Relationships and memory survive.
     */
    public void die(Death death) {
        status = NpcStatus.DEAD;
        entity = Optional.empty();
        formSpot = Optional.empty();
        visit = Optional.empty();
        awaySince = Optional.empty();
        this.death = Optional.of(death);
        // The last known position moves to the death spot, as in down.
        lastDimension = Optional.of(death.dimension());
        lastPos = Optional.of(death.pos());
        changed();
    }

    /** Wipes the whole record back to its defaults. */
    public void reset() {
        // Unlike resetStory, this runs the change hook even when everything is already at its
        // defaults.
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
        homeStructure = Optional.empty();
        spawnedAt = Optional.empty();
        revivedAt = Optional.empty();
        pendingStructures.clear();
        changed();
    }

    /**
     * Clears the NPC's physical and location bookkeeping — status, entity, positions, death record,
     * home, bed, form, visit, visibility override, structures, timestamps and pending delays — back to
     * unspawned. No-op on a pristine state.
     *
     * @param forget also wipes met players, relationships (player and NPC), memories with their causes
     *               and provenance, gossip cooldowns, hurt permissions and relationship history
     */
    public void resetStory(boolean forget) {
        // A bumped generation alone makes the state non-pristine, so such a state is still
        // cleared.
        if (isPristine()) {
            return; // nothing to clear — and don't bump the form generation for a no-op
        }
        // Deferred cleanup of the old form must not touch whatever is materialized next.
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
        homeStructure = Optional.empty();
        spawnedAt = Optional.empty();
        revivedAt = Optional.empty();
        pendingStructures.clear();
        pendingDelays.clear();
        pendingDelayDimensions.clear();
        // Without forget, met players, relationships, memory, hurt permissions, relationship
        // history and gossip cooldowns all survive.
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

    /**
     * Drops everything bound to one player — encounter record, relationship, player memories plus
     * their causes and provenance, hurt permission, relationship history, pending delay, and the bond
     * facts when they name that player.
     */
    public void forgetPlayer(UUID player) {
        met.remove(player);
        relationships.remove(player);
        playerMemory.remove(player);
        // The prefix mirrors the player form built by causeKey. The trailing colon ends the UUID,
        // so only this player's keys match. These two lines must change together with causeKey.
        memoryCauses.keySet().removeIf(k -> k.startsWith("p:" + player + ":"));
        memoryMeta.keySet().removeIf(k -> k.startsWith("p:" + player + ":"));
        allowedHurt.remove(player);
        relationshipHistory.remove(player);
        // The bond facts name that player too.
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
        // The hook runs even when nothing about the player was known.
        changed();
    }

    /**
     * Drops every position anchored in one dimension — the last known position, the home (with its
     * bed), the form and the form spot — and bumps the generation when anything was dropped.
     *
     * @return whether anything was actually dropped
     */
    public boolean dropDimension(Identifier dimension) {
        boolean dropped = false;
        // The argument is a plain Identifier, so each anchor is matched on the identifier of its
        // dimension key. The bed is dropped with the home because it carries no dimension of its
        // own.
        if (lastDimension.filter(d -> d.identifier().equals(dimension)).isPresent()) {
            lastDimension = Optional.empty();
            lastPos = Optional.empty();
            dropped = true;
        }
        if (home.filter(h -> h.dimension().identifier().equals(dimension)).isPresent()) {
            home = Optional.empty();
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
        // One bump covers any number of dropped anchors. When nothing was dropped, there is no
        // bump and no change hook.
        if (dropped) {
            // Deferred despawns of the old body must not touch whatever is materialized next.
            generation++;
            changed();
        }
        return dropped;
    }

    /** The body despawned; facts, home and last position survive. */
    public void unspawn() {
        // This uses the same guard as resetStory: an unspawned NPC without a form keeps its
        // generation.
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

    /**
     * Suspends the NPC, snapshotting the current status for {@link #resume}. No-op when already
     * suspended or dead.
     *
     * @return whether the status changed
     */
    public boolean suspend() {
        // A dead NPC cannot be suspended, so resume never brings back DEAD.
        if (status == NpcStatus.SUSPENDED || status == NpcStatus.DEAD) {
            return false;
        }
        suspendedFrom = Optional.of(status);
        status = NpcStatus.SUSPENDED;
        changed();
        return true;
    }

    /**
     * Returns a suspended NPC to the status {@link #suspend} snapshotted, or ALIVE when none was.
     *
     * @return whether the status changed
     */
    public boolean resume() {
        if (status != NpcStatus.SUSPENDED) {
            return false;
        }
        // ALIVE is the fallback when suspendedFrom is empty, for example a SUSPENDED status
        // decoded without a suspended_from field.
        status = suspendedFrom.orElse(NpcStatus.ALIVE);
        suspendedFrom = Optional.empty();
        changed();
        return true;
    }

    /** The status a suspended NPC will return to, or empty when it isn't suspended. */
    public Optional<NpcStatus> suspendedFrom() {
        return suspendedFrom;
    }

    /** The NPC's recorded form, if any. */
    public Optional<Form> form() {
        return form;
    }

    public void setForm(Optional<Form> form) {
        // The position is frozen before the equality check, and an equal form is a no-op.
        Optional<Form> next = form.map(f -> new Form(f.dimension(), f.pos().immutable(), f.entity()));
        if (next.equals(this.form)) {
            return;
        }
        this.form = next;
        changed();
    }

    /**
     * The place this NPC's form occupies, if any.
     */
    public Optional<FormSpot> formSpot() {
        return formSpot;
    }

    public void setFormSpot(Optional<FormSpot> spot) {
        // The position is frozen the same way as in setForm, and an equal spot is a no-op.
        Optional<FormSpot> next = spot.map(f -> new FormSpot(
                f.dimension(),
                f.pos().immutable(),
                f.kind(),
                f.holder()
        ));
        if (next.equals(formSpot)) {
            return;
        }
        formSpot = next;
        changed();
    }

    /** The current form generation. */
    public int generation() {
        return generation;
    }

    /**
     * Bumps the form generation without touching anything else.
     *
     * @return the new generation
     */
    public int bumpGeneration() {
        ++generation;
        changed();
        return generation;
    }

    /** True while downed in the given generation — a deferred cleanup's guard. */
    public boolean isCurrentForm(int generation) {
        // A deferred cleanup holds the generation it was scheduled under. Any later bump, or
        // leaving DOWNED, makes this false so the cleanup stands down.
        return status == NpcStatus.DOWNED && generation == this.generation;
    }

    /** Game time of the first spawn, once the definition has existed in a world. */
    public OptionalLong spawnedAt() {
        // The value is stored as Optional<Long> for the codec and converted to OptionalLong here.
        return spawnedAt.isPresent() ? OptionalLong.of(spawnedAt.get()) : OptionalLong.empty();
    }

    /** Game time of the last revival, once the NPC has been bound again after being downed or killed. */
    public OptionalLong revivedAt() {
        return revivedAt.isPresent() ? OptionalLong.of(revivedAt.get()) : OptionalLong.empty();
    }

    // ----- met ----------------------------------------------------------

    public boolean hasMet(UUID player) {
        return met.containsKey(player);
    }

    /** The gametime of the first meeting, or empty if {@code player} was never met. */
    public OptionalLong metTime(UUID player) {
        Long time = met.get(player);
        return time == null ? OptionalLong.empty() : OptionalLong.of(time);
    }

    /** How many distinct players have been met. */
    public int metCount() {
        return met.size();
    }

    /** A read-only view of every encounter: who was met and when. */
    public Map<UUID, Long> met() {
        // This is a live read-only view, not a snapshot.
        return Collections.unmodifiableMap(met);
    }

    /** Records the first meeting. Later calls are ignored and return false. */
    public boolean markMet(UUID player, long gameTime) {
        // The first recorded time wins; a later call never moves it.
        if (met.containsKey(player)) {
            return false;
        }
        met.put(player, gameTime);
        changed();
        return true;
    }

    // ----- relationships ------------------------------------------------

    /** The NPC's standing with {@code player}, or empty until something has shaped it. */
    public OptionalInt relationship(UUID player) {
        Integer value = relationships.get(player);
        return value == null ? OptionalInt.empty() : OptionalInt.of(value);
    }

    /** A read-only view of every shaped relationship. */
    public Map<UUID, Integer> relationships() {
        // This is a live read-only view, not a snapshot.
        return Collections.unmodifiableMap(relationships);
    }

    /** Sets the relationship to {@code value}, clamped and capped by the limiter. */
    public int setRelationship(UUID player, int value) {
        return setRelationship(player, value, null);
    }

    /**
     * Sets the relationship and records the change with its reason in the history; a value lowered by
     * the limiter records {@link RelationshipReasons#RIVAL} instead.
     */
    public int setRelationship(UUID player, int value, @Nullable Component reason) {
        int clamped = Relationship.clamp(value);
        Integer before = relationships.get(player);
        // The limiter may only lower the value.
        int limited = Math.min(clamped, this.limiter.limit(player, clamped, before));
        if (limited < clamped) {
            clamped = limited;
            // A capped value carries the rival reason.
            reason = RelationshipReasons.RIVAL;
        }
        relationships.put(player, clamped);
        changed();
        // before is an Integer and clamped an int, so != compares numbers after unboxing. The
        // first value for a player fires the hook but adds no history entry, because there is no
        // earlier value to take a delta from. changed() above runs even when the value did not
        // move.
        if (before == null || before != clamped) {
            if (before != null) {
                // The delta is taken after clamping and limiting, so it can differ from what the
                // caller asked for. Example: before 10, stored 25, recorded delta +15.
                recordChange(player, clamped - before, reason);
            }
            this.onRelationship.changed(player, clamped, before, reason);
        }
        return clamped;
    }

    private void recordChange(UUID player, int delta, @Nullable Component reason) {
        List<RelationshipChange> history = relationshipHistory.computeIfAbsent(player, p -> new ArrayList<>());
        // A null reason becomes an empty Optional. The timestamp is 0 until setClock installs a
        // time source.
        history.add(new RelationshipChange(delta, Optional.ofNullable(reason), clock.getAsLong()));
        // The oldest entry sits at index 0. With HISTORY_LIMIT 8, the ninth recorded change drops
        // the first.
        while (history.size() > HISTORY_LIMIT) {
            history.remove(0);
        }
    }

    /** The retained change history toward {@code player}, oldest first. */
    public List<RelationshipChange> relationshipHistory(UUID player) {
        List<RelationshipChange> history = relationshipHistory.get(player);
        // This returns a copy, so the caller cannot trim or reorder the stored history.
        return history == null ? List.of() : List.copyOf(history);
    }

    /** Adjusts the relationship and returns the new clamped value. */
    public int addRelationship(UUID player, int delta) {
        return addRelationship(player, delta, null);
    }

    /** Adjusts the relationship and records {@code reason} in the history. */
    public int addRelationship(UUID player, int delta, @Nullable Component reason) {
        // An unshaped relationship counts as 0 before the delta is added.
        return setRelationship(
                player,
                Relationship.add(relationships.getOrDefault(player, 0), delta),
                reason
        );
    }

    // ----- NPC-to-NPC relationships -------------------------------------

    /**
     * The standing this NPC holds toward the NPC with definition id {@code other}, or empty until
     * something has shaped it.
     */
    public OptionalInt npcRelationship(Identifier other) {
        Integer value = npcRelationships.get(other);
        return value == null ? OptionalInt.empty() : OptionalInt.of(value);
    }

    /** A read-only view of every shaped NPC-to-NPC relationship, keyed by definition id. */
    public Map<Identifier, Integer> npcRelationships() {
        return Collections.unmodifiableMap(npcRelationships);
    }

    /** Sets the NPC-to-NPC relationship toward {@code other}, clamped by {@link Relationship#clamp}. */
    public int setNpcRelationship(Identifier other, int value) {
        int clamped = Relationship.clamp(value);
        // Unlike player relationships, no limiter, history or relationship hook applies here. The
        // change hook runs even when the value is the same.
        npcRelationships.put(other, clamped);
        changed();
        return clamped;
    }

    /** Adjusts the NPC-to-NPC relationship toward {@code other} and returns the new clamped value. */
    public int addNpcRelationship(Identifier other, int delta) {
        // An unshaped NPC relationship starts from 0 as well.
        return setNpcRelationship(other, Relationship.add(npcRelationships.getOrDefault(other, 0), delta));
    }

    // ----- memory -------------------------------------------------------

    /** Looks up a memory fact, or empty when {@code key} was never written in that scope. */
    public Optional<MemoryValue> memory(MemoryScope scope, UUID player, String key) {
        // A player without a bucket yields null from memoryMap, and Optional.map turns a missing
        // key into empty. Either way the read creates no bucket.
        return Optional.ofNullable(memoryMap(scope, player, false)).map(m -> m.get(key));
    }

    /** A read-only view of every fact the NPC knows about the world. */
    public Map<String, MemoryValue> worldMemory() {
        return Collections.unmodifiableMap(worldMemory);
    }

    /** The fact bucket held about one player — a snapshot, empty when nothing was learned. */
    public Map<String, MemoryValue> playerMemory(UUID player) {
        Map<String, MemoryValue> memory = playerMemory.get(player);
        // This returns a copy, so later writes to the bucket do not show through.
        return memory == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(memory));
    }

    /** Every player this NPC remembers any fact about. */
    public Set<UUID> rememberedPlayers() {
        // This is a live read-only view and follows later remember and forget calls.
        return Collections.unmodifiableSet(playerMemory.keySet());
    }

    /**
     * Records a fact without a cause.
     */
    public void remember(MemoryScope scope, UUID player, String key, MemoryValue value) {
        remember(scope, player, key, value, Optional.empty());
    }

    /**
     * Records a fact and the cause that established it; the fact is not marked as shared.
     */
    public void remember(
            MemoryScope scope, UUID player, String key, MemoryValue value, Optional<Identifier> cause
    ) {
        remember(scope, player, key, value, cause, false, 0L);
    }

    /**
     * {@link #remember(MemoryScope, UUID, String, MemoryValue, Optional) remember} with explicit
     * sharing: a {@code shared} fact is marked as first-hand shared at {@code gameTime}, so the NPC may
     * repeat it. Overwriting a key resets its cause and provenance too.
     */
    public void remember(
            MemoryScope scope, UUID player, String key, MemoryValue value, Optional<Identifier> cause,
            boolean shared, long gameTime
    ) {
        // Overwriting resets cause and provenance. A later remember without a cause removes the
        // one recorded earlier, and an unshared write withdraws the fact from gossip.
        memoryMap(scope, player, true).put(key, value);
        String causeKey = causeKey(scope, player, key);
        if (cause.isPresent()) {
            memoryCauses.put(causeKey, cause.get());
        } else {
            memoryCauses.remove(causeKey);
        }
        if (shared) {
            memoryMeta.put(causeKey, MemoryProvenance.firstHandShared(gameTime));
        } else {
            memoryMeta.remove(causeKey);
        }
        changed();
    }

    /**
     * Stores a fact learned from another NPC together with its provenance; any recorded cause is
     * dropped.
     */
    public void hear(
            MemoryScope scope, UUID player, String key, MemoryValue value, MemoryProvenance provenance
    ) {
        memoryMap(scope, player, true).put(key, value);
        String causeKey = causeKey(scope, player, key);
        // A heard fact never keeps a cause, not even one recorded by an earlier first-hand write.
        memoryCauses.remove(causeKey);
        memoryMeta.put(causeKey, provenance);
        changed();
    }

    /** The provenance of a remembered fact, or empty when none was recorded. */
    public Optional<MemoryProvenance> memoryProvenance(MemoryScope scope, UUID player, String key) {
        return Optional.ofNullable(memoryMeta.get(causeKey(scope, player, key)));
    }

    /** One shareable fact — player-scoped facts carry their player. */
    public record SharedMemory(
            MemoryScope scope, @Nullable UUID player, String key,
            MemoryValue value, MemoryProvenance provenance
    ) {}

    /** Every shared fact the NPC is willing to repeat. */
    public List<SharedMemory> shareableMemories() {
        List<SharedMemory> out = new ArrayList<>();
        worldMemory.forEach((key, value) -> {
            MemoryProvenance p = memoryMeta.get(causeKey(MemoryScope.WORLD, null, key));
            // Only provenance marked shared counts. A fact with no provenance entry is never
            // offered.
            if (p != null && p.shared()) {
                out.add(new SharedMemory(MemoryScope.WORLD, null, key, value, p));
            }
        });
        playerMemory.forEach((player, memory) -> memory.forEach((key, value) -> {
            MemoryProvenance p = memoryMeta.get(causeKey(MemoryScope.PLAYER, player, key));
            if (p != null && p.shared()) {
                out.add(new SharedMemory(MemoryScope.PLAYER, player, key, value, p));
            }
        }));
        return out;
    }

    /** Game time this NPC last shared anything with the peer {@code other}, or empty. */
    public OptionalLong lastGossip(Identifier other) {
        Long t = lastGossip.get(other);
        return t == null ? OptionalLong.empty() : OptionalLong.of(t);
    }

    /** Starts the {@code other} pair's gossip cooldown at {@code gameTime}. */
    public void setLastGossip(Identifier other, long gameTime) {
        // Cooldowns are not persisted and are not part of isPristine, so no change hook runs.
        lastGossip.put(other, gameTime);
    }

    /** The cause the fact came from, or empty when none was recorded. */
    public Optional<Identifier> memoryCause(MemoryScope scope, UUID player, String key) {
        return Optional.ofNullable(memoryCauses.get(causeKey(scope, player, key)));
    }

    private static String causeKey(MemoryScope scope, UUID player, String key) {
        // World facts ignore the player, so a null player is accepted in that scope; player facts
        // embed the UUID string. Example: key "gift" gives "w:gift" in WORLD scope and "p:" + uuid
        // + ":gift" in PLAYER scope.
        return scope == MemoryScope.WORLD ? "w:" + key : "p:" + player + ":" + key;
    }

    /** @return {@code true} when the fact existed and was removed. */
    public boolean forget(MemoryScope scope, UUID player, String key) {
        Map<String, MemoryValue> memory = memoryMap(scope, player, false);
        // A missing bucket or key returns false without running the change hook.
        if (memory != null && memory.remove(key) != null) {
            memoryCauses.remove(causeKey(scope, player, key));
            memoryMeta.remove(causeKey(scope, player, key));
            // An emptied player bucket is removed so that rememberedPlayers and isPristine do not
            // count it.
            if (scope == MemoryScope.PLAYER && memory.isEmpty()) {
                playerMemory.remove(player);
            }
            changed();
            return true;
        }
        return false;
    }

    private Map<String, MemoryValue> memoryMap(MemoryScope scope, UUID player, boolean create) {
        if (scope == MemoryScope.WORLD) {
            return worldMemory;
        }
        // Player buckets are only created for writes; reads of an unknown player return null.
        return create ? playerMemory.computeIfAbsent(player, p -> new HashMap<>()) : playerMemory.get(player);
    }

    // ----- damage permission --------------------------------------------

    /**
     * Allows {@code player} to hurt this NPC until the absolute game-time {@code until}, or forever
     * when empty. Re-running replaces the previous window.
     */
    public void allowHurt(UUID player, OptionalLong until) {
        // This replaces any previous window, whether permanent or timed.
        allowedHurt.put(player, until.isPresent() ? until.getAsLong() : NO_EXPIRY);
        changed();
    }

    /** Revokes a permission early. @return whether one existed */
    public boolean forbidHurt(UUID player) {
        if (allowedHurt.remove(player) == null) {
            return false;
        }
        changed();
        return true;
    }

    /**
     * True when {@code player} may damage this NPC right now — a permanent permission, or a timed one
     * before it expires.
     */
    public boolean isHurtAllowed(UUID player, long gameTime) {
        Long until = allowedHurt.get(player);
        // The expiry is exclusive: with until 1000, tick 999 is allowed and tick 1000 is not.
        return until != null && (until == NO_EXPIRY || gameTime < until);
    }

    /** All current permissions: player → empty (permanent) or the absolute expiry game time. */
    public Map<UUID, OptionalLong> allowedHurt() {
        Map<UUID, OptionalLong> out = new LinkedHashMap<>();
        // The sentinel is turned back into empty, so callers never see NO_EXPIRY.
        allowedHurt.forEach((player, until) -> out.put(
                player,
                until == NO_EXPIRY ? OptionalLong.empty() : OptionalLong.of(until)
        ));
        return Collections.unmodifiableMap(out);
    }

    // ----- delays -------------------------------------------------------

    /** The pending delay's due game time for {@code player}, or empty when none is pending. */
    public OptionalLong pendingDelay(UUID player) {
        Long due = pendingDelays.get(player);
        return due == null ? OptionalLong.empty() : OptionalLong.of(due);
    }

    /** A read-only view of every pending delay, keyed by player, valued by the due game time. */
    public Map<UUID, Long> pendingDelays() {
        return Collections.unmodifiableMap(pendingDelays);
    }

    /**
     * Schedules a delay for {@code player}. A second call while one is pending is ignored and returns
     * false, so the first timer keeps running.
     */
    public boolean startDelay(UUID player, long due) {
        // The due time is absolute game time. A second call neither moves it nor records a
        // dimension.
        if (pendingDelays.containsKey(player)) {
            return false;
        }
        pendingDelays.put(player, due);
        changed();
        return true;
    }

    /**
     * Schedules a delay like {@link #startDelay(UUID, long)}, also recording the dimension it was
     * scheduled in.
     */
    public boolean startDelay(UUID player, long due, ResourceKey<Level> dimension) {
        if (pendingDelays.containsKey(player)) {
            return false;
        }
        pendingDelays.put(player, due);
        pendingDelayDimensions.put(player, dimension);
        changed();
        return true;
    }

    /** @return the dimension the delay was scheduled in, when it recorded one */
    public Optional<ResourceKey<Level>> pendingDelayDimension(UUID player) {
        return Optional.ofNullable(pendingDelayDimensions.get(player));
    }

    /** Cancels a pending delay. @return whether one existed */
    public boolean clearDelay(UUID player) {
        // The dimension entry is dropped even when no delay is pending, and that removal alone
        // does not run the change hook.
        pendingDelayDimensions.remove(player);
        if (pendingDelays.remove(player) == null) {
            return false;
        }
        changed();
        return true;
    }

    @Override
    public String toString() {
        return "NpcState[" + status + ", met=" + met.size() + ", relationships=" + relationships.size() + "]";
    }

    /**
     * When and where the NPC died or was downed, and the cause — empty when none was given.
     */
    public record Death(long time, ResourceKey<Level> dimension, BlockPos pos, String cause) {
        /**
         * A missing cause decodes as the empty string.
         */
        public static final Codec<Death> CODEC = RecordCodecBuilder.create(point -> point
                .group(
                        Codec.LONG.fieldOf("time").forGetter(Death::time),
                        Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Death::dimension),
                        BlockPos.CODEC.fieldOf("pos").forGetter(Death::pos),
                        Codec.STRING.optionalFieldOf("cause", "").forGetter(Death::cause)
                )
                .apply(point, Death::new));
    }

    /** Where the NPC lives. */
    public record Home(ResourceKey<Level> dimension, BlockPos pos) {
        public static final Codec<Home> CODEC = RecordCodecBuilder.create(point -> point
                .group(
                        Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Home::dimension),
                        BlockPos.CODEC.fieldOf("pos").forGetter(Home::pos)
                )
                .apply(point, Home::new));
    }

    /**
     * The generated house an NPC lives in — the structure id and its world bounds.
     */
    public record HomeStructure(Identifier structure, BoundingBox box) {
        public static final Codec<HomeStructure> CODEC =
                RecordCodecBuilder.create(point -> point
                        .group(
                                Identifier.CODEC.fieldOf("structure").forGetter(HomeStructure::structure),
                                BoundingBox.CODEC.fieldOf("box").forGetter(HomeStructure::box)
                        )
                        .apply(point, HomeStructure::new));
    }

    /**
     * A structure build still owed to this NPC's players; {@link NpcState#addPendingStructure} dedups
     * by (dimension, box).
     */
    public record PendingStructure(
            Identifier structure, ResourceKey<Level> dimension, BoundingBox box, long since
    ) {
        public static final Codec<PendingStructure> CODEC =
                RecordCodecBuilder.create(point -> point
                        .group(
                                Identifier.CODEC.fieldOf("structure").forGetter(PendingStructure::structure),
                                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(PendingStructure::dimension),
                                BoundingBox.CODEC.fieldOf("box").forGetter(PendingStructure::box),
                                Codec.LONG.optionalFieldOf("since", 0L).forGetter(PendingStructure::since)
                        )
                        .apply(point, PendingStructure::new));
    }

    /** The place the NPC's form currently occupies. */
    public record FormSpot(ResourceKey<Level> dimension, BlockPos pos, Kind kind, Optional<UUID> holder) {
        /** What kind of carrier the spot is. */
        public enum Kind {
            BLOCK,
            ITEM,
            PLAYER,
            MOB,
            CONTAINER;

            public static final Codec<Kind> CODEC = WoverCodecs.enumOf(Kind.class);
        }

        public static final Codec<FormSpot> CODEC = RecordCodecBuilder.create(point -> point
                .group(
                        Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(FormSpot::dimension),
                        BlockPos.CODEC.fieldOf("pos").forGetter(FormSpot::pos),
                        Kind.CODEC.fieldOf("kind").forGetter(FormSpot::kind),
                        UUIDUtil.STRING_CODEC.optionalFieldOf("holder").forGetter(FormSpot::holder)
                )
                .apply(point, FormSpot::new));
    }

    /**
     * Where the visit stands: ARRIVING → STAYING → LEAVING.
     */
    public enum VisitPhase {
        ARRIVING,
        STAYING,
        LEAVING;

        public static final Codec<VisitPhase> CODEC = WoverCodecs.enumOf(VisitPhase.class);
    }

    /**
     * A visit's bookkeeping: the player it is for (absent when none), its start and end game time,
     * the current phase and since when, and whether a talk happened during it.
     */
    public record Visit(
            Optional<UUID> player,
            long start,
            long end,
            VisitPhase phase,
            long phaseSince,
            boolean talked
    ) {
        public static final Codec<Visit> CODEC = RecordCodecBuilder.create(point -> point
                .group(
                        UUIDUtil.STRING_CODEC.optionalFieldOf("player").forGetter(Visit::player),
                        Codec.LONG.fieldOf("start").forGetter(Visit::start),
                        Codec.LONG.fieldOf("end").forGetter(Visit::end),
                        VisitPhase.CODEC.optionalFieldOf("phase", VisitPhase.ARRIVING)
                                        .forGetter(Visit::phase),
                        Codec.LONG.optionalFieldOf("phase_since", 0L).forGetter(Visit::phaseSince),
                        Codec.BOOL.optionalFieldOf("talked", false).forGetter(Visit::talked)
                )
                .apply(point, Visit::new));

        /** The visit entering {@code phase} at {@code now}. */
        public Visit with(VisitPhase phase, long now) {
            // The player, the window and the talked flag are kept; only the phase and its start
            // time change.
            return new Visit(player, start, end, phase, now, talked);
        }

        /** The visit with its talked flag set. */
        public Visit withTalked() {
            return new Visit(player, start, end, phase, phaseSince, true);
        }
    }

    /**
     * One change in a relationship toward a player: the delta, the optional reason, and the game time
     * it happened.
     */
    public record RelationshipChange(int delta, Optional<Component> reason, long time) {
        public static final Codec<RelationshipChange> CODEC = RecordCodecBuilder.create(point -> point
                .group(
                        Codec.INT.fieldOf("delta").forGetter(RelationshipChange::delta),
                        ComponentSerialization.CODEC
                                .optionalFieldOf("reason")
                                .forGetter(RelationshipChange::reason),
                        Codec.LONG.optionalFieldOf("time", 0L).forGetter(RelationshipChange::time)
                )
                .apply(point, RelationshipChange::new));
    }

    /** Fires after a relationship toward a player moved. */
    @FunctionalInterface
    interface RelationshipHook {
        void changed(UUID player, int value, @Nullable Integer before, @Nullable Component reason);
    }

    /** Caps a proposed relationship value. */
    @FunctionalInterface
    interface RelationshipLimiter {
        int limit(UUID player, int proposed, @Nullable Integer before);
    }
}
