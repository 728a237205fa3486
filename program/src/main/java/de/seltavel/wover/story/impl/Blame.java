package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.MemoryScope;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Blame reconstruction for fire and explosion damage. Hand-placed sources
 * (lava buckets, igniters, beds, anchors, creeper fuses) are marked with
 * the player who used them, and online players leave a movement trail.
 * <p>
 * Where no culprit can be found, the trail yields <em>suspects</em>:
 * players within 32 blocks of the place now, or in their recent sample
 * positions.
 */
@ApiStatus.Internal
public final class Blame {
    private Blame() {
    }

    /**
     * Memory keys: when the NPC was last downed (world scope), and per
     * player whether that downing is blamed on them or they are suspected
     * of it. Both player keys store the {@code downed_at} value they refer to.
     */
    public static final String DOWNED_AT = "downed_at";
    public static final String DOWNED_BLAME = "downed_blame";
    public static final String DOWNED_SUSPECT = "downed_suspect";

    /**
     * Suspicion distance in blocks and how far back the movement trail
     * reaches.
     */
    public static final int SUSPECT_RADIUS = 32;
    public static final int SUSPECT_MINUTES = 1;

    /**
     * 1 minute × 20 ticks × 60 = 1200 ticks.
     */
    private static final long SUSPECT_WINDOW = SUSPECT_MINUTES * 20L * 60L;
    /**
     * A placed hazard stays attributed for two minutes, within six blocks
     * horizontally and four vertically.
     */
    public static final long HAZARD_WINDOW = 20L * 60L * 2;
    public static final int HAZARD_REACH = 6;
    public static final int HAZARD_REACH_Y = 4;
    /**
     * 20 × 5 = 100 ticks for bed and respawn anchor marks.
     */
    public static final long BOMB_WINDOW = 20L * 5;
    /** How long a lit fuse points at the player who lit it. */
    public static final long CREEPER_WINDOW = 20L * 10;
    /**
     * Players are sampled every 100 server ticks, so a 1200-tick window holds about a dozen
     * samples per player.
     */
    public static final int SAMPLE_INTERVAL = 20 * 5;

    /**
     * These caps bound memory. add drops the oldest marks first once a cap is passed.
     */
    private static final int MAX_HAZARDS = 256;
    private static final int MAX_BOMBS = 32;
    private static final int MAX_CREEPERS = 64;

    private record Mark(ResourceKey<Level> dimension, BlockPos pos, UUID player, long time) {
    }

    private record Sample(ResourceKey<Level> dimension, Vec3 pos, long time) {
    }

    private static final ArrayDeque<Mark> HAZARDS = new ArrayDeque<>();
    private static final ArrayDeque<Mark> BOMBS = new ArrayDeque<>();
    // insertion-ordered: the oldest fuse mark is dropped beyond MAX_CREEPERS
    private static final Map<UUID, Mark> CREEPERS = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Mark> eldest) {
            return size() > MAX_CREEPERS;
        }
    };
    // movement history per online player, trimmed by age; dropped once
    // the player is no longer online
    private static final Map<UUID, ArrayDeque<Sample>> SAMPLES = new HashMap<>();

    public static void clear() {
        HAZARDS.clear();
        BOMBS.clear();
        CREEPERS.clear();
        SAMPLES.clear();
    }

    private static void add(ArrayDeque<Mark> marks, int max, Mark mark) {
        // The newest mark goes at the tail, so latest() walks from newest to oldest.
        marks.addLast(mark);
        while (marks.size() > max) marks.pollFirst();
    }

    public static void markHazard(ServerLevel level, BlockPos pos, ServerPlayer player) {
        add(HAZARDS, MAX_HAZARDS, new Mark(level.dimension(), pos.immutable(), player.getUUID(), level.getGameTime()));
    }

    public static void markBomb(ServerLevel level, BlockPos pos, ServerPlayer player) {
        add(BOMBS, MAX_BOMBS, new Mark(level.dimension(), pos.immutable(), player.getUUID(), level.getGameTime()));
    }

    public static void markCreeper(Creeper creeper, ServerPlayer player) {
        CREEPERS.put(
                creeper.getUUID(),
                new Mark(creeper.level().dimension(), creeper.blockPosition(), player.getUUID(),
                        creeper.level().getGameTime()));
    }

    /**
     * Player interactions putting a hazard or a bomb into the world.
     */
    public static void onUseBlock(ServerPlayer player, ServerLevel level, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.is(Items.LAVA_BUCKET)
                || stack.is(Items.FLINT_AND_STEEL)
                || stack.is(Items.FIRE_CHARGE)
                || stack.is(Items.MAGMA_BLOCK)) {
            // The mark goes on the block next to the clicked face, where the lava, fire or magma
            // block ends up.
            markHazard(level, hit.getBlockPos().relative(hit.getDirection()), player);
        }

        // This check does not depend on the held item, so any use of a bed or respawn anchor is
        // marked.
        BlockState state = level.getBlockState(hit.getBlockPos());
        if (state.is(BlockTags.BEDS) || state.is(Blocks.RESPAWN_ANCHOR)) {
            markBomb(level, hit.getBlockPos(), player);
        }
    }

    public static void onUseEntity(ServerPlayer player, Entity entity, InteractionHand hand) {
        if (entity instanceof Creeper creeper && player.getItemInHand(hand).is(ItemTags.CREEPER_IGNITERS)) {
            markCreeper(creeper, player);
        }
    }

    private static boolean near(
            Mark mark, ResourceKey<Level> dimension, BlockPos pos, int reach, int reachY, long now, long window) {
        // now >= time rejects marks stamped after now, which the age check alone would accept as a
        // negative age. Reach is checked per axis, so the area is a box, not a sphere.
        return mark.dimension().equals(dimension)
                && now - mark.time() <= window
                && now >= mark.time()
                && Math.abs(mark.pos().getX() - pos.getX()) <= reach
                && Math.abs(mark.pos().getZ() - pos.getZ()) <= reach
                && Math.abs(mark.pos().getY() - pos.getY()) <= reachY;
    }

    @Nullable
    private static ServerPlayer latest(ServerLevel level, ArrayDeque<Mark> marks, BlockPos pos, int reach, int reachY, long window) {
        long now = level.getGameTime();
        var it = marks.descendingIterator();
        while (it.hasNext()) {
            Mark mark = it.next();
            // This is a cheap age test before near(), which repeats it.
            if (now - mark.time() > window) continue;
            if (!near(mark, level.dimension(), pos, reach, reachY, now, window)) continue;
            // A mark whose player is offline is skipped and older marks are tried. The result is
            // the newest online marker.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(mark.player());
            if (player != null) return player;
        }
        return null;
    }

    /**
     * Whose creeper is this: the online player who lit its fuse within
     * {@link #CREEPER_WINDOW}, then the player it is targeting, then the
     * player who last hurt it.
     */
    @Nullable
    private static ServerPlayer creeperCulprit(Creeper creeper) {
        MinecraftServer server = creeper.level().getServer();
        Mark mark = CREEPERS.get(creeper.getUUID());
        if (server != null
                && mark != null
                && creeper.level().getGameTime() - mark.time() <= CREEPER_WINDOW) {
            ServerPlayer lit = server.getPlayerList().getPlayer(mark.player());
            if (lit != null) return lit;
        }
        // The current target outranks the player who last hurt the creeper.
        if (creeper.getTarget() instanceof ServerPlayer target) return target;
        if (creeper.getLastHurtByPlayer() instanceof ServerPlayer hurtBy) return hurtBy;
        return null;
    }

    /**
     * The player behind a damage source: the directly attributed player
     * first; for creeper damage, the creeper's culprit; any other causing
     * entity yields no player. Without a causing entity, explosion damage
     * looks for a nearby recent bomb mark, fire damage for a nearby recent
     * hazard mark, and otherwise the player the victim was last hurt by.
     */
    @Nullable
    public static ServerPlayer culprit(DamageSource source, LivingEntity victim) {
        // Direct attribution always wins over any reconstruction.
        ServerPlayer direct = Offences.attributedPlayer(source);
        if (direct != null) return direct;
        // Marks exist only for server levels, so victims in other levels get no culprit.
        if (!(victim.level() instanceof ServerLevel level)) return null;

        // a creeper answers to whoever lit or drew it; other entities never
        // point at a player here
        Entity cause = source.getEntity();
        if (cause instanceof Creeper creeper) return creeperCulprit(creeper);
        if (cause != null) return null;

        BlockPos at = victim.blockPosition();
        ServerPlayer found = null;
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            // Explosions use a fixed 4-block box around the victim, tighter than the hazard reach
            // of 6.
            found = latest(level, BOMBS, at, 4, 4, BOMB_WINDOW);
        }
        if (found == null && source.is(DamageTypeTags.IS_FIRE)) {
            found = latest(level, HAZARDS, at, HAZARD_REACH, HAZARD_REACH_Y, HAZARD_WINDOW);
        }
        // Any damage type without a mark, not only fire or explosions, falls back to the last
        // player who hurt the victim.
        return found != null ? found : lastHurtBy(victim);
    }

    /**
     * The player who last hurt the victim, if any.
     */
    @Nullable
    public static ServerPlayer lastHurtBy(LivingEntity victim) {
        return victim.getLastHurtByPlayer() instanceof ServerPlayer player ? player : null;
    }

    /**
     * The player behind an explosion: the indirect source when it is a
     * player, the creeper's culprit for a creeper, or the owner of an
     * owned mob. Otherwise the player attributed by the damage source, and
     * for explosions without a direct source entity the latest bomb mark
     * nearby.
     */
    @Nullable
    public static ServerPlayer explosionCulprit(Explosion explosion) {
        LivingEntity indirect = explosion.getIndirectSourceEntity();
        ServerPlayer found = null;
        if (indirect instanceof ServerPlayer player) {
            found = player;
        } else if (indirect instanceof Creeper creeper) {
            // This returns directly, so a creeper blast never falls back to the damage source or
            // bomb marks, even when creeperCulprit finds no one.
            return creeperCulprit(creeper);
        } else if (indirect instanceof OwnableEntity ownable
                && ownable.getOwner() instanceof ServerPlayer owner) {
            // an owned mob's blast is its owner's
            found = owner;
        }
        if (found == null && explosion instanceof ServerExplosion se) {
            found = Offences.attributedPlayer(se.getDamageSource());
        }
        // Only blasts without a direct source entity check bomb marks, within 3 blocks of the
        // explosion centre.
        if (found == null && explosion.getDirectSourceEntity() == null) {
            found = latest(
                    explosion.level(),
                    BOMBS,
                    BlockPos.containing(explosion.center()),
                    3,
                    3,
                    BOMB_WINDOW);
        }
        return found;
    }

    /** Trail upkeep: sample online players and keep the recent minutes only. */
    public static void tick(MinecraftServer server) {
        // Sampling runs on every SAMPLE_INTERVAL-th server tick only.
        if (server.getTickCount() % SAMPLE_INTERVAL != 0) return;
        // Sample times and suspects() both read the overworld clock, so they stay comparable
        // across dimensions.
        long now = server.overworld().getGameTime();
        List<ServerPlayer> online = server.getPlayerList().getPlayers();
        // Trails of players who left are dropped, so a player who rejoins starts a fresh trail.
        SAMPLES.keySet().removeIf(id -> online.stream().noneMatch(p -> p.getUUID().equals(id)));
        for (ServerPlayer player : online) {
            // Spectators add no samples. Their existing trail is kept until they log out.
            if (player.isSpectator()) continue;
            ArrayDeque<Sample> samples = SAMPLES.computeIfAbsent(player.getUUID(), id -> new ArrayDeque<>());
            samples.addLast(new Sample(player.level().dimension(), player.position(), now));
            // Samples are appended in time order, so trimming from the head removes exactly the
            // expired ones.
            while (!samples.isEmpty() && now - samples.peekFirst().time() > SUSPECT_WINDOW) {
                samples.pollFirst();
            }
        }
    }

    /** Non-spectator players near the given place now or in their recent trail. */
    public static List<ServerPlayer> suspects(MinecraftServer server, ResourceKey<Level> dimension, BlockPos pos) {
        long now = server.overworld().getGameTime();
        // Distances are measured from the centre of the block.
        Vec3 centre = Vec3.atCenterOf(pos);
        // Squared distances avoid square roots: 32² = 1024.
        double max = SUSPECT_RADIUS * (double) SUSPECT_RADIUS;
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator()) continue;
            boolean suspected = player.level().dimension().equals(dimension)
                    && player.position().distanceToSqr(centre) <= max;
            if (!suspected) {
                ArrayDeque<Sample> samples = SAMPLES.get(player.getUUID());
                if (samples != null) {
                    for (Sample sample : samples) {
                        // Age is checked again because trails are only trimmed on sampling ticks.
                        if (sample.dimension().equals(dimension)
                                && now - sample.time() <= SUSPECT_WINDOW
                                && sample.pos().distanceToSqr(centre) <= max) {
                            suspected = true;
                            break;
                        }
                    }
                }
            }
            if (suspected) found.add(player);
        }
        return found;
    }

    /** Remember when this NPC went down. */
    public static void recordDowned(NpcState state, long now) {
        // The game time is stored as an int. downedBy compares stamps only for equality, so this
        // value identifies the current downing.
        state.remember(MemoryScope.WORLD, null, DOWNED_AT, MemoryValue.of((int) now));
    }

    /**
     * Mark the current downing as blamed on, or suspected of, this player,
     * stamped with the recorded {@code downed_at} value. Does nothing when
     * no downing was recorded.
     */
    public static void markDowned(NpcState state, java.util.UUID player, boolean blame) {
        MemoryValue at = state.memory(MemoryScope.WORLD, null, DOWNED_AT).orElse(null);
        // Without a recorded downing there is nothing to stamp.
        if (at == null) return;
        // Blame and suspicion use separate keys, so a player can hold both for the same downing.
        state.remember(MemoryScope.PLAYER, player, blame ? DOWNED_BLAME : DOWNED_SUSPECT, at);
    }

    /**
     * Mark every suspect near the place of the downing as suspected of it.
     */
    public static void suspectDowned(MinecraftServer server, NpcState state, ResourceKey<Level> dimension, BlockPos pos) {
        long now = server.overworld().getGameTime();
        for (ServerPlayer player : suspects(server, dimension, pos)) {
            // players currently allowed to hurt this NPC are left out
            if (!state.isHurtAllowed(player.getUUID(), now)) {
                markDowned(state, player.getUUID(), false);
            }
        }
    }

    /**
     * Whether the current downing is blamed on this player, or, with
     * {@code includeSuspected}, at least suspected of them.
     */
    public static boolean downedBy(NpcState state, java.util.UUID player, boolean includeSuspected) {
        MemoryValue at = state.memory(MemoryScope.WORLD, null, DOWNED_AT).orElse(null);
        if (at == null) return false;
        // A stamp from an earlier downing no longer equals downed_at. Old blame and suspicion stop
        // counting once a new downing is recorded.
        if (state.memory(MemoryScope.PLAYER, player, DOWNED_BLAME)
                .filter(at::equals)
                .isPresent()) {
            return true;
        }
        return includeSuspected
                && state.memory(MemoryScope.PLAYER, player, DOWNED_SUSPECT)
                        .filter(at::equals)
                        .isPresent();
    }
}
