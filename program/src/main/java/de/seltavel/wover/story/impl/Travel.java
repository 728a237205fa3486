package de.seltavel.wover.story.impl;

import de.seltavel.wover.entrypoint.LibWoverStory;
import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.spawn.StandingSpots;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Walks an NPC to a target and, when the walk is impossible, unsafe or
 * stuck, teleports it to a safe spot while nobody is watching.
 */
@ApiStatus.Internal
public final class Travel {
    /** Ticks without progress before the walk counts as stuck. */
    public static final int STUCK_TICKS = 300;
    /** How much closer each check period has to bring the body. */
    public static final double PROGRESS = 1.0;

    /**
     * Ticks between progress checks. The best distance seen is kept, so
     * backing off for a while is not counted as progress lost.
     */
    public static final int CHECK_INTERVAL = 20;
    /** Distance to the target that counts as arrived. */
    public static final double CLOSE = 3.0;
    /** How far short of the target a partial path may end before it counts as no path. */
    public static final double END_TOLERANCE = 2.5;
    /** A partial path is only rejected when one of its ends is within this distance of the target. */
    public static final double SEARCH_REACH = 28.0;
    /** The longest drop between path nodes that is accepted. */
    public static final int MAX_FALL = 4;
    /** Most path nodes in a row under water before the path is unsafe. */
    public static final int MAX_SUBMERGED = 12;
    /** Ticks to wait before searching again when no safe spot was found. */
    private static final int RETRY = 200;

    private final StoryNpc npc;
    private final String goal;
    private BlockPos target;
    private double speed = 0.6;
    /** Optional source of the landing spot, used instead of a safe spot near the target. */
    private Supplier<Optional<BlockPos>> landing;
    /**
     * Closest distance to the target seen since start, retarget or the last teleport.
     */
    private double best;
    /** Age value of the last provable progress. */
    private long lastProgress;
    /**
     * Checks, stuck timing and retries all run on homeAge, not on game time.
     */
    private long lastCheck;
    /** Why the teleport is owed, while it is owed. */
    private Reason pending;
    private String detail = "";
    /**
     * Set only when a reason is raised with nothing pending. A reason that replaces STUCK keeps
     * the earlier start.
     */
    private long pendingSince;
    /**
     * The homeAge before which no landing search is tried again; 0 means no wait.
     */
    private long retryAt;
    private BlockPos cachedSpot;

    /**
     * Why a walk is replaced by a teleport.
     */
    public enum Reason {
        NO_PATH("no path to the target"),
        UNSAFE_PATH("the path is not survivable"),
        STUCK("no progress for a long time"),
        TOO_FAR("the target is too far to walk to"),
        MIGRATION("no way to walk to the new home");

        private final String text;

        Reason(String text) {
            this.text = text;
        }

        public String text() {
            return text;
        }
    }

    public Travel(StoryNpc npc, String goal) {
        this.npc = npc;
        this.goal = goal;
    }

    /**
     * Where the body ends up instead when the target cannot be walked to;
     * null falls back to a safe spot near the target.
     */
    public Travel landingAt(@Nullable Supplier<Optional<BlockPos>> landing) {
        this.landing = landing;
        return this;
    }

    public Optional<Reason> pending() {
        return Optional.ofNullable(pending);
    }

    /** What the body is heading for, while it is heading. */
    public Optional<BlockPos> target() {
        return Optional.ofNullable(target);
    }

    public void start(BlockPos target, double speed) {
        // An immutable copy is kept, so a mutable position the caller changes later cannot move
        // the target.
        this.target = target.immutable();
        this.speed = speed;
        this.pending = null;
        this.detail = "";
        this.best = distance();
        this.lastProgress = npc.homeAge();
        this.lastCheck = npc.homeAge();
        this.retryAt = 0;
        this.cachedSpot = null;
        go();
    }

    /**
     * The same goal somewhere else, counting only a move of more than two
     * blocks.
     */
    public void retarget(BlockPos moved) {
        // distSqr above 4 means more than 2 blocks. Smaller moves keep the progress tracking and
        // the cached landing spot. No new path is computed here.
        if (target == null || moved.distSqr(target) > 4.0) {
            target = moved.immutable();
            cachedSpot = null;
            best = distance();
            lastProgress = npc.homeAge();
        }
    }

    /**
     * Computes a new path to the current target, if there is one.
     */
    public void repath() {
        if (target != null) go();
    }

    public void stop() {
        target = null;
        pending = null;
        cachedSpot = null;
    }

    private Vec3 center() {
        // Middle of the block horizontally, at the bottom of the block vertically.
        return new Vec3(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
    }

    private double distance() {
        return target == null ? 0 : npc.position().distanceTo(center());
    }

    private void go() {
        PathNavigation navigator = npc.getNavigation();
        // The old path is stopped first, so a failed search leaves the body standing rather than
        // following a stale path.
        navigator.stop();
        Path path = navigator.createPath(target, 1);
        if (path != null) navigator.moveTo(path, speed);
        if (!(npc.level() instanceof ServerLevel level)) return;
        // Walking still starts above; only the teleport bookkeeping depends on this setting.
        if (!npc.movement().teleportWhenStuck()) return;
        // A target beyond the walking range is flagged without judging the path at all.
        if (distance() > npc.movement().minDistance()) {
            request(Reason.TOO_FAR, String.format(java.util.Locale.ROOT, "%.0f blocks", distance()));
            return;
        }
        Optional<Problem> problem = judge(level, path, target);
        if (problem.isPresent()) {
            request(problem.get().reason(), problem.get().detail());
        } else if (pending == Reason.NO_PATH
                || pending == Reason.UNSAFE_PATH
                || pending == Reason.TOO_FAR) {
            // A path that is fine again clears a pending path problem,
            // but not a stuck verdict.
            pending = null;
            cachedSpot = null;
        }
    }

    private void request(Reason reason, String why) {
        // A path problem may replace a STUCK verdict, but the first path problem is kept over
        // later ones.
        if (pending == null || pending == Reason.STUCK) {
            // The wait for an unseen moment counts from the first reason.
            if (pending == null) pendingSince = npc.homeAge();
            pending = reason;
            detail = why;
        }
    }

    /**
     * Checks the walk for progress once per interval, and teleports the
     * body when a reason is pending and a landing spot is known.
     *
     * @return true when the body was teleported this tick
     */
    public boolean tick() {
        if (target == null) return false;
        if (!npc.movement().teleportWhenStuck()) return false;
        if (!(npc.level() instanceof ServerLevel level)) return false;
        long now = npc.homeAge();
        // With an interval of 20 ticks, the check runs about once a second.
        if (now - lastCheck < CHECK_INTERVAL) return false;
        lastCheck = now;
        double distance = distance();
        if (distance <= CLOSE) {
            // Arrived: nothing is owed any more.
            pending = null;
            best = distance;
            lastProgress = now;
            return false;
        }
        // The body must come more than one block below its best distance. Example: with best 10, a
        // distance of 9.5 is not progress, but 8.9 is.
        if (distance < best - PROGRESS) {
            // Real progress clears a stuck verdict.
            best = distance;
            lastProgress = now;
            if (pending == Reason.STUCK) pending = null;
        } else if (now - lastProgress >= STUCK_TICKS && pending == null) {
            request(Reason.STUCK, "stuck for " + (now - lastProgress) / 20L + " s, "
                    + String.format(java.util.Locale.ROOT, "%.1f", distance) + " blocks short");
        }
        if (pending == null || now < retryAt) return false;
        // The landing spot is searched once per verdict and kept until it
        // is used; without one, the search is retried later.
        if (cachedSpot == null) {
            cachedSpot = (landing != null ? landing.get() : safeSpot(level, target)).orElse(null);
        }
        Optional<BlockPos> spot = Optional.ofNullable(cachedSpot);
        if (spot.isEmpty()) {
            retryAt = now + RETRY;
            return false;
        }
        boolean unseen = Unseen.moveUnseen(npc, level, spot.get());
        // If the body or the spot is seen, the teleport waits up to unseenWait after pendingSince.
        // After that it goes ahead and is marked as seen.
        if (!unseen && now - pendingSince < npc.movement().unseenWait()) {
            // Wait a while for a moment nobody is watching.
            return false;
        }
        Reason reason = pending;
        pending = null;
        cachedSpot = null;
        // Any distance counts as progress at the next check, which restarts the stuck clock after
        // the jump.
        best = Double.MAX_VALUE;
        boolean moved = npc.travelTeleport(
                level, spot.get(), goal, reason.text() + (detail.isEmpty() ? "" : " (" + detail + ")"),
                !unseen
        );
        if (moved) {
            LibWoverStory.C.LOG.debug("{} teleports to {} for {}: {}",
                    npc.getStringUUID(), spot.get().toShortString(), goal, reason);
        }
        return moved;
    }

    /** Why a path is rejected, with details. */
    public record Problem(Reason reason, String detail) {
    }

    /**
     * Checks a path for being missing, ending too far short of the
     * target, or crossing something unsafe.
     */
    public static Optional<Problem> judge(ServerLevel level, @Nullable Path path, BlockPos target) {
        if (path == null) {
            return Optional.of(new Problem(Reason.NO_PATH, "no path found"));
        }
        // A partial path counts as no path when it ends too far short
        // and one of its ends is near enough to the target.
        Node tip = path.getEndNode();
        if (!path.canReach()) {
            // A missing end node or an empty path counts as infinitely far. When both ends are
            // unknown, the path is not rejected here.
            double behind = tip == null ? Double.MAX_VALUE : Math.sqrt(tip.asBlockPos().distSqr(target));
            double begun = path.getNodeCount() == 0 ? Double.MAX_VALUE
                    : Math.sqrt(path.getNode(0).asBlockPos().distSqr(target));
            // Example: a path ending 3 blocks short with its start 20 blocks away is rejected. If
            // both of its ends are over 28 blocks away, the search was only cut short and the path
            // passes.
            if (behind > END_TOLERANCE && Math.min(begun, behind) <= SEARCH_REACH) {
                return Optional.of(new Problem(Reason.NO_PATH,
                        String.format(java.util.Locale.ROOT, "the path ends %.1f blocks short", behind)));
            }
        }
        Node above = null;
        int under = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < path.getNodeCount(); i++) {
            Node node = path.getNode(i);
            PathType kind = node.type;
            if (kind == PathType.LAVA || kind == PathType.FIRE || kind == PathType.DAMAGING) {
                return Optional.of(new Problem(Reason.UNSAFE_PATH,
                        "crosses " + kind.name().toLowerCase(java.util.Locale.ROOT)
                                + " at " + node.asBlockPos().toShortString()));
            }
            cursor.set(node.x, node.y, node.z);
            // A skipped node still becomes the reference for the fall check but leaves the
            // underwater run unchanged.
            if (!level.hasChunkAt(cursor)) {
                // Nodes in unloaded chunks are not checked.
                above = node;
                continue;
            }
            BlockState feet = level.getBlockState(cursor);
            // Lava at the feet or directly under them is rejected, not only a lava node type.
            if (isHurtful(feet) || level.getFluidState(cursor).is(FluidTags.LAVA)
                    || level.getFluidState(cursor.below()).is(FluidTags.LAVA)) {
                return Optional.of(new Problem(Reason.UNSAFE_PATH,
                        "crosses " + feet.getBlock().getName().getString()
                                + " at " + cursor.toShortString()));
            }
            // The drop is measured against the previous node. Example: going from y 70 to y 65 is
            // a 5-block drop, which is over 4 and rejected.
            if (above != null && above.y - node.y > MAX_FALL) {
                return Optional.of(new Problem(Reason.UNSAFE_PATH,
                        "falls " + (above.y - node.y) + " blocks at " + cursor.toShortString()));
            }
            // Water at feet and head for too many nodes in a row drowns
            // the body.
            FluidState roof = level.getFluidState(cursor.above());
            if (level.getFluidState(cursor).is(FluidTags.WATER) && roof.is(FluidTags.WATER)) {
                under++;
                if (under > MAX_SUBMERGED) {
                    return Optional.of(new Problem(Reason.UNSAFE_PATH,
                            "under water for more than " + MAX_SUBMERGED + " blocks"));
                }
            } else {
                // Any node with air at the feet or head resets the underwater run.
                under = 0;
            }
            above = node;
        }
        return Optional.empty();
    }

    /** True for blocks that hurt or trap a body: fire, cactus, berry bushes and the like. */
    private static boolean isHurtful(BlockState state) {
        return state.is(BlockTags.FIRE) || state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.WITHER_ROSE) || state.is(Blocks.COBWEB)
                || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE) || state.is(Blocks.MAGMA_BLOCK);
    }

    /**
     * A standing spot near the target whose floor and free space are not
     * hurtful blocks.
     */
    public static Optional<BlockPos> safeSpot(ServerLevel level, BlockPos target) {
        // Chunks around the target are loaded first, so the search reads real blocks.
        StandingSpots.loadAround(level, target);
        StandingSpots.Terrain base = StandingSpots.terrainOf(level);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        return StandingSpots.find(
                new StandingSpots.Terrain() {
                    @Override
                    public boolean isFloor(int x, int y, int z) {
                        // One cursor is reused for every probe; it is only valid until the next
                        // call.
                        return base.isFloor(x, y, z) && !isHurtful(level.getBlockState(cursor.set(x, y, z)));
                    }

                    @Override
                    public boolean isFree(int x, int y, int z) {
                        return base.isFree(x, y, z) && !isHurtful(level.getBlockState(cursor.set(x, y, z)));
                    }

                    @Override
                    public boolean isInside(int x, int y, int z) {
                        return base.isInside(x, y, z);
                    }
                },
                target
        );
    }

    /** The definition's movement settings, or the defaults when there is none. */
    public static NpcDefinition.Movement movementOf(Optional<NpcDefinition> definition) {
        return definition.map(NpcDefinition::movement).orElse(NpcDefinition.Movement.DEFAULT);
    }
}
