package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryDataComponents;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.impl.form.CarriedForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;

/**
 * Notices downed NPCs whose carried form has been lost and makes the form again.
 *
 * <p>A form only counts as lost when its last known spot is loaded well enough
 * that not finding it there means it is gone, and only after
 * {@link #CONFIRMATIONS} consecutive misses (or at once after a vessel item
 * was destroyed).</p>
 */
@ApiStatus.Internal
public final class FormRecovery {
    /** Ticks between two full audits. */
    public static final int INTERVAL = 40;

    /** Consecutive misses needed before a form is made again. */
    public static final int CONFIRMATIONS = 2;

    /** How far around the last known spot a hidden vessel is searched for. */
    public static final int SEARCH_RADIUS = 16;

    /** Ticks to wait after a vessel item was destroyed before its NPC is audited. */
    public static final int HURRY_DELAY = 3;

    public enum Verdict {
        /** The form was found. */
        SEEN,
        /** Not found, but the last known spot could not be judged. */
        UNKNOWN,
        /** Not found at a spot that could be judged. */
        MISSING
    }

    private static final Map<Identifier, Integer> MISSES = new ConcurrentHashMap<>();

    /** Tick at which a hurried audit of each NPC is due. */
    private static final Map<Identifier, Long> HURRY = new ConcurrentHashMap<>();

    private FormRecovery() {}

    public static void forget(Identifier npc) {
        MISSES.remove(npc);
        HURRY.remove(npc);
    }

    public static void clear() {
        MISSES.clear();
        HURRY.clear();
    }

    /** Whether a hurried audit is scheduled for the NPC. */
    public static boolean hurried(Identifier npc) {
        return HURRY.containsKey(npc);
    }

    public static void tick(MinecraftServer server) {
        try {
            if (!HURRY.isEmpty()) {
                long now = server.getTickCount();
                // Walk a snapshot of the schedule, so removing entries inside the loop does not
                // affect which entries are visited.
                var due = List.copyOf(HURRY.entrySet());
                for (var entry : due) {
                    if (entry.getValue() > now) continue;
                    // The entry is removed before the audit runs, so an audit that throws is not
                    // retried every tick.
                    HURRY.remove(entry.getKey());
                    var state = StoryState.get(server).existingNpc(entry.getKey())
                            .orElse(null);
                    // A hurried audit passes confirmed, so one judged miss is enough to make the
                    // form again.
                    if (state != null) auditOne(server, entry.getKey(), state, true);
                }
            }
            // A full audit runs on every tick count divisible by 40, e.g. 0, 40, 80.
            if (server.getTickCount() % INTERVAL == 0) audit(server);
        } catch (RuntimeException e) {
            LibWoverStory.C.LOG.error("Auditing the downed forms failed", e);
        }
    }

    /**
     * Schedules a hurried audit when an item carrying a vessel is destroyed
     * rather than just unloaded.
     */
    public static void onItemRemoved(ItemEntity item) {
        if (!(item.level() instanceof ServerLevel level)) return;
        // Only removal reasons that destroy the entity count; an item that is merely unloaded with
        // its chunk is still somewhere.
        if (item.getRemovalReason() == null || !item.getRemovalReason().shouldDestroy()) return;
        var npc = item.getItem().get(StoryDataComponents.VESSEL_NPC);
        if (npc == null) return;
        // Due a few ticks from now, e.g. removed at tick 1000 means due at 1003. A second removal
        // for the same NPC replaces the earlier due tick.
        HURRY.put(npc, level.getServer().getTickCount() + (long) HURRY_DELAY);
    }

    /** Checks every downed NPC once and returns how many forms were made again. */
    public static int audit(MinecraftServer server) {
        var story = StoryState.get(server);
        int restored = 0;
        for (Identifier id : List.copyOf(story.npcIds())) {
            var state = story.existingNpc(id).orElse(null);
            // A NPC that is not downed loses its miss count, so a later downing starts again from
            // zero.
            if (state == null || state.status() != NpcStatus.DOWNED) {
                MISSES.remove(id);
                continue;
            }
            if (auditOne(server, id, state, false)) restored++;
        }
        return restored;
    }

    private static boolean auditOne(MinecraftServer server, Identifier id, NpcState state, boolean confirmed) {
        if (state.status() != NpcStatus.DOWNED) {
            MISSES.remove(id);
            return false;
        }
        if (Revivals.pending(server, id)) {
            MISSES.remove(id);
            return false;
        }
        // only carried forms are audited
        if (!isCarried(server, id)) {
            MISSES.remove(id);
            return false;
        }

        var verdict = check(server, id, state);
        // SEEN and UNKNOWN both reset the count, so only misses with no other verdict between them
        // add up.
        if (verdict != Verdict.MISSING) {
            MISSES.remove(id);
            return false;
        }
        // merge returns the new count: the first miss gives 1, the second gives 2 and reaches
        // CONFIRMATIONS.
        int misses = MISSES.merge(id, 1, Integer::sum);
        if (!confirmed && misses < CONFIRMATIONS) return false;
        // The count is dropped before restoring, so a restore that returns false starts the
        // counting over.
        MISSES.remove(id);
        return restore(server, NpcKeys.npc(id), false);
    }

    /** {@code true} if the NPC's downed form is a carried form. */
    private static boolean isCarried(MinecraftServer server, Identifier id) {
        return NpcKeys.npc(id).get(server.overworld())
                .flatMap(NpcDefinition::downed)
                .map(NpcDefinition.Downed::form)
                .filter(f -> f instanceof CarriedForm)
                .isPresent();
    }

    /**
     * Looks for the form through the wisp companions and a search for hidden vessels.
     * Not finding it only counts as missing when the last known spot can be judged.
     */
    public static Verdict check(MinecraftServer server, Identifier id, NpcState state) {
        // Wisp companions are asked first; a hit also refreshes the last known spot.
        var found = WispCompanions.find(server, id, state);
        if (found.isPresent()) {
            record(server, state, found.get());
            return Verdict.SEEN;
        }

        var hidden = searchHidden(server, id, state);
        if (hidden.isPresent()) {
            state.setFormSpot(hidden);
            // containers and ender chests are remembered as places for the wisp companions
            if (hidden.get().kind() == NpcState.FormSpot.Kind.CONTAINER
                    || hidden.get().kind() == NpcState.FormSpot.Kind.PLAYER) {
                WispCompanions.rememberPlace(id, hidden.get().dimension(),
                        Vec3.atBottomCenterOf(hidden.get().pos()));
            }
            return Verdict.SEEN;
        }

        var spot = state.formSpot();
        // Without a last known spot the verdict is never MISSING, so the audit never makes again a
        // form that was never seen.
        if (spot.isEmpty() || !judgeable(server, spot.get())) return Verdict.UNKNOWN;
        return Verdict.MISSING;
    }

    /**
     * Whether the spot is loaded well enough that not finding the form there means it is gone.
     *
     * <ul>
     *     <li>blocks need their chunk loaded; containers also need the entities there loaded;</li>
     *     <li>a player spot needs the holder online and the entities there loaded;</li>
     *     <li>items and mobs need the entities loaded and the position entity ticking.</li>
     * </ul>
     */
    private static boolean judgeable(MinecraftServer server, NpcState.FormSpot spot) {
        var level = server.getLevel(spot.dimension());
        if (level == null) return false;
        return switch (spot.kind()) {
            case BLOCK -> level.hasChunkAt(spot.pos());
            case CONTAINER -> level.hasChunkAt(spot.pos())
                    && LostBodies.entitiesReady(level, spot.pos());
            // An offline holder makes the spot unjudgeable, because the form may be in that
            // player's inventory.
            case PLAYER -> spot.holder()
                    .map(uuid -> server.getPlayerList().getPlayer(uuid) != null)
                    .orElse(false)
                    && LostBodies.entitiesReady(level, spot.pos());
            case ITEM, MOB -> LostBodies.entitiesReady(level, spot.pos())
                    && level.isPositionEntityTicking(spot.pos());
        };
    }

    /** Stores the anchor as the last known spot of the form. */
    private static void record(MinecraftServer server,
                               NpcState state,
                               WispCompanions.Anchor anchor) {
        BlockPos pos = BlockPos.containing(anchor.pos());
        NpcState.FormSpot.Kind kind = switch (anchor.kind()) {
            case BLOCK -> NpcState.FormSpot.Kind.BLOCK;
            // A LAST_KNOWN anchor is stored like a loose item.
            case ITEM, LAST_KNOWN -> NpcState.FormSpot.Kind.ITEM;
            // A carrier counts as PLAYER only while that UUID is an online player; any other
            // carrier, including an offline player, is stored as MOB.
            case CARRIER -> anchor.entity()
                    .filter(uuid -> server.getPlayerList().getPlayer(uuid) != null)
                    .isPresent() ? NpcState.FormSpot.Kind.PLAYER : NpcState.FormSpot.Kind.MOB;
        };
        // only a held form keeps its holder
        boolean held = kind == NpcState.FormSpot.Kind.PLAYER || kind == NpcState.FormSpot.Kind.MOB;
        state.setFormSpot(Optional.of(new NpcState.FormSpot(
                anchor.dimension(),
                pos,
                kind,
                held ? anchor.entity() : Optional.empty()
        )));
    }

    /**
     * Searches the ender chests of online players, then items, item frames,
     * container entities, living mobs and block entity containers around the
     * last known spot.
     */
    private static Optional<NpcState.FormSpot> searchHidden(MinecraftServer server,
                                                            Identifier id,
                                                            NpcState state) {
        // ender chests of online players
        for (var player : server.getPlayerList().getPlayers()) {
            // Ender chests are searched before the last known spot is read, so a vessel there is
            // found even with no spot recorded. The first online player holding it wins.
            for (var stack : player.getEnderChestInventory()) {
                if (WispCompanions.holdsVessel(server, stack, id)) {
                    return Optional.of(new NpcState.FormSpot(
                            player.level().dimension(),
                            player.blockPosition(),
                            NpcState.FormSpot.Kind.PLAYER,
                            Optional.of(player.getUUID())
                    ));
                }
            }
        }

        var spot = state.formSpot();
        // Without a last known spot there is nothing to search around.
        if (spot.isEmpty()) return Optional.empty();
        var level = server.getLevel(spot.get().dimension());
        if (level == null) return Optional.empty();

        // AABB of one block inflated by 16 on every side spans 33 blocks, e.g. x 100 gives 84 to
        // 117.
        AABB box = new AABB(spot.get().pos()).inflate(SEARCH_RADIUS);
        // Entities are only queried when they are ready at the spot. Block entity containers below
        // are searched either way.
        var entities = LostBodies.entitiesReady(level, spot.get().pos())
                ? level.getEntitiesOfClass(Entity.class, box)
                : List.<Entity>of();
        for (var entity : entities) {
            // Players are skipped here; their ender chests were searched above.
            if (entity instanceof ServerPlayer || entity.isRemoved()) continue;
            if (entity instanceof ItemEntity item) {
                if (WispCompanions.holdsVessel(server, item.getItem(), id)) {
                    WispCompanions.itemSeen(item);
                    return Optional.of(new NpcState.FormSpot(
                            level.dimension(),
                            item.blockPosition(),
                            NpcState.FormSpot.Kind.ITEM,
                            Optional.empty()
                    ));
                }
            } else if (entity instanceof ItemFrame frame) {
                if (WispCompanions.holdsVessel(server, frame.getItem(), id)) {
                    return Optional.of(new NpcState.FormSpot(
                            level.dimension(),
                            frame.blockPosition(),
                            NpcState.FormSpot.Kind.CONTAINER,
                            Optional.empty()
                    ));
                }
            } else if (entity instanceof Container container) {
                if (holds(server, container, id)) {
                    return Optional.of(new NpcState.FormSpot(
                            level.dimension(),
                            entity.blockPosition(),
                            NpcState.FormSpot.Kind.CONTAINER,
                            Optional.empty()
                    ));
                }
            } else if (entity instanceof net.minecraft.world.entity.LivingEntity mob) {
                // Dead mobs are skipped, so a vessel held by a dying mob is not reported.
                if (!mob.isAlive()) continue;
                if (WispCompanions.holds(server, mob, id)) {
                    return Optional.of(new NpcState.FormSpot(
                            level.dimension(),
                            mob.blockPosition(),
                            NpcState.FormSpot.Kind.MOB,
                            Optional.of(mob.getUUID())
                    ));
                }
            }
        }
        // block entity containers in the already loaded chunks around the spot
        ChunkPos centre = ChunkPos.containing(spot.get().pos());
        // A radius of 16 equals one chunk width, so the 3 by 3 chunks around the centre hold every
        // block centre inside the box.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // getChunkNow does not load chunks; missing ones are skipped.
                var chunk = level.getChunkSource().getChunkNow(centre.x() + dx, centre.z() + dz);
                if (chunk == null) continue;
                for (var entity : chunk.getBlockEntities().values()) {
                    if (!(entity instanceof Container container)) continue;
                    // Containers in these chunks but outside the box are ignored.
                    if (!box.contains(Vec3.atCenterOf(entity.getBlockPos()))) continue;
                    if (holds(server, container, id)) {
                        return Optional.of(new NpcState.FormSpot(
                                level.dimension(),
                                entity.getBlockPos(),
                                NpcState.FormSpot.Kind.CONTAINER,
                                Optional.empty()
                        ));
                    }
                }
            }
        }
        return Optional.empty();
    }

    private static boolean holds(MinecraftServer server, Container container, Identifier id) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (WispCompanions.holdsVessel(server, container.getItem(slot), id)) return true;
        }
        return false;
    }

    /** Where a form is made again. */
    private record Place(ServerLevel level, BlockPos pos) {
    }

    /*
     * Picks the last seen spot, then the form's position, then the death position.
     * An unloaded chunk is only loaded when load is set.
     */
    private static Optional<Place> place(MinecraftServer server, NpcState state, boolean load) {
        // Fallbacks run in order: last seen spot, then form position, then death position. A
        // source whose dimension has no level falls through to the next.
        Optional<Place> found = Optional.empty();
        if (state.formSpot().isPresent()) {
            var level = server.getLevel(state.formSpot().get().dimension());
            if (level != null) {
                found = Optional.of(new Place(level, state.formSpot().get().pos()));
            }
        }
        if (found.isEmpty() && state.form().isPresent()) {
            var level = server.getLevel(state.form().get().dimension());
            if (level != null) {
                found = Optional.of(new Place(level, state.form().get().pos()));
            }
        }
        if (found.isEmpty() && state.death().isPresent()) {
            var level = server.getLevel(state.death().get().dimension());
            if (level != null) {
                found = Optional.of(new Place(level, state.death().get().pos()));
            }
        }
        if (found.isEmpty()) return found;

        // Only the chosen place is checked. If it is unloaded and load is false, the result is
        // empty without trying a later fallback.
        if (!found.get().level().hasChunkAt(found.get().pos())) {
            if (!load) return Optional.empty();
            // getChunkAt loads the chunk now, on the calling thread.
            found.get().level().getChunkAt(found.get().pos());
        }
        return found;
    }

    /**
     * Makes the downed form of the NPC again at its last known place.
     * With {@code force} an unloaded chunk at that place is loaded.
     */
    public static boolean restore(MinecraftServer server, NpcKey npc, boolean force) {
        Identifier id = npc.key().identifier();
        var state = npc.state(server);
        // Checked again because restore is public and can be called without an audit.
        if (state.status() != NpcStatus.DOWNED) return false;
        if (Revivals.pending(server, id)) return false;
        var downed = npc.get(server.overworld())
                .flatMap(NpcDefinition::downed);
        var place = place(server, state, force);
        if (downed.isEmpty() || place.isEmpty()) return false;

        var level = place.get().level();
        BlockPos pos = place.get().pos();
        LibWoverStory.C.LOG.info(
                "The downed form of {} is gone: making it again at {} in {}",
                id, pos.toShortString(), level.dimension().identifier()
        );

        // The old form and its tracking are cleared before the new one is made, and the generation
        // goes up so the new form is told apart from the old.
        FormLogic.clear(server, state);
        state.bumpGeneration();
        state.setFormSpot(Optional.empty());
        WispCompanions.forget(id);
        MISSES.remove(id);

        // By now the old form has already been cleared and the generation raised. A false return
        // leaves it that way.
        if (!FormLogic.onDowned(level, npc, state, pos)) {
            return false;
        }

        // record where the new form is
        var now = WispCompanions.find(server, id, state);
        if (now.isPresent()) {
            record(server, state, now.get());
        } else {
            // Without a wisp anchor, only a form with no entity (a vessel block) gets a BLOCK spot
            // from its own position.
            state.form()
                    .filter(f -> f.entity().isEmpty())
                    .ifPresent(f -> state.setFormSpot(Optional.of(new NpcState.FormSpot(
                            f.dimension(), f.pos(), NpcState.FormSpot.Kind.BLOCK, Optional.empty()
                    ))));
        }

        // Effects are placed at the anchor, else at the form's block, else at the place used for
        // restoring.
        Vec3 at = now.map(WispCompanions.Anchor::pos)
                .orElseGet(() -> Vec3.atBottomCenterOf(
                        state.form().map(NpcState.Form::pos).orElse(pos)
                ));
        // 24 particles, half a block up, spread 0.3/0.4/0.3 with speed 0.05.
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                at.x, at.y + 0.5, at.z, 24,
                0.3, 0.4, 0.3, 0.05
        );
        level.playSound(null, BlockPos.containing(at), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 1.0f, 1.2f
        );

        WispCompanions.refresh(server, id);
        return true;
    }

    /** Human-readable lines on the state of the NPC's form. */
    public static List<String> describe(MinecraftServer server, Identifier id, NpcState state) {
        var lines = new ArrayList<String>();
        lines.add(id + " is " + state.status().name().toLowerCase(java.util.Locale.ROOT)
                + ", form generation " + state.generation());
        // For a NPC that is not downed only the status line is returned.
        if (state.status() != NpcStatus.DOWNED) return lines;
        state.form().ifPresentOrElse(
                f -> lines.add("Form: " + (f.entity().isPresent()
                        ? ("wisp " + f.entity().get())
                        : "vessel block")
                        + " at " + f.pos().toShortString() + " in " + f.dimension().identifier()),
                () -> lines.add("Form: none recorded (the vessel is an item)")
        );
        var found = WispCompanions.find(server, id, state);
        if (found.isPresent()) {
            lines.add("Seen now: " + found.get().kind().name().toLowerCase(java.util.Locale.ROOT)
                    + " at " + BlockPos.containing(found.get().pos()).toShortString()
                    + " in " + found.get().dimension().identifier());
        } else {
            lines.add("Seen now: nowhere (in a container, with an offline player, "
                    + "in an unloaded place, or gone)");
        }
        state.formSpot().ifPresentOrElse(
                s -> lines.add("Last seen: " + s.kind().name().toLowerCase(java.util.Locale.ROOT)
                        + " at " + s.pos().toShortString() + " in " + s.dimension().identifier()
                        + s.holder().map(h -> " (" + h + ")").orElse("")),
                () -> lines.add("Last seen: not known"
                        + state.death().map(d -> ", it went down at "
                        + d.pos().toShortString() + " in " + d.dimension().identifier()).orElse(""))
        );
        return lines;
    }
}
