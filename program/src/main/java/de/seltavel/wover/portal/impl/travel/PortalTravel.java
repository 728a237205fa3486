package de.seltavel.wover.portal.impl.travel;

import de.seltavel.wover.entrypoint.LibWoverPortal;
import de.seltavel.wover.portal.api.PortalDefinition;
import de.seltavel.wover.portal.api.PortalEffect;
import de.seltavel.wover.portal.api.PortalScale;
import de.seltavel.wover.portal.api.PortalTrip;
import de.seltavel.wover.portal.api.WoverPortalBlock;
import de.seltavel.wover.portal.api.link.ExitTarget;
import de.seltavel.wover.portal.api.link.LinkContext;
import de.seltavel.wover.portal.api.link.LinkStrategy;
import de.seltavel.wover.portal.api.link.PortalRect;
import de.seltavel.wover.portal.impl.PortalEventsImpl;
import de.seltavel.wover.portal.impl.data.PortalInstanceData;
import de.seltavel.wover.portal.impl.data.PortalRecovery;
import de.seltavel.wover.portal.impl.detect.PortalEffectsPlayer;
import de.seltavel.wover.portal.impl.detect.PortalIndex;
import de.seltavel.wover.portal.impl.detect.PortalRuntime;
import de.seltavel.wover.portal.impl.link.LinkSupport;
import de.seltavel.wover.portal.impl.link.ReturnLink;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.portal.PortalShape;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a portal's destination: the target dimension, the exit found by
 * the link strategies, and the {@link TeleportTransition} that places and
 * orients the traveller.
 */
public final class PortalTravel {
    /** Used when a definition's return trip declares no link strategies. */
    public static final List<LinkStrategy> DEFAULT_RETURN_LINK = List.of(
            LinkStrategy.existingPortal(),
            LinkStrategy.createPortal()
    );

    /** Per-entity counters of destination lookups, only for entities registered here. */
    public static final Map<UUID, AtomicInteger> TRACED = new ConcurrentHashMap<>();

    /** Problems are reported exactly once, even though every tick can tell on them. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private PortalTravel() {
    }

    /** What standing in a portal means: which definition, which instance, if any. */
    public record Resolved(PortalRuntime runtime, PortalInstanceData.@Nullable Instance instance) {
    }

    /**
     * Which definition does the portal at {@code pos} belong to? With a single
     * definition for the block that one is used; when several definitions
     * share the block, the instance data decides, and only as a last resort
     * the first definition of the block.
     */
    @Nullable
    public static Resolved resolve(WoverPortalBlock block, ServerLevel level, BlockPos pos) {
        PortalDefinition[] defs = block.definitions();
        // No definitions gives null, which the destination lookup reports as a portal leading
        // nowhere.
        if (defs.length == 0) return null;
        final PortalIndex index = PortalIndex.current();
        final PortalInstanceData data = PortalInstanceData.of(level);

        if (defs.length == 1) {
            final PortalRuntime rt = index.runtimeOf(defs[0]);
            if (rt == null) return null;
            //prefer a stored instance of this definition at the position
            for (PortalInstanceData.Instance i : data.at(pos)) {
                if (i.key().equals(rt.key)) return new Resolved(rt, i);
            }
            final PortalInstanceData.Instance recovered =
                    PortalRecovery.recover(level, pos, block);
            // A recovered instance of another definition is dropped. The single definition still
            // applies, just without an instance.
            return new Resolved(rt, recovered != null && recovered.key().equals(rt.key)
                    ? recovered : null);
        }

        //shared blocks, the stored instance tells which definition applies
        for (PortalInstanceData.Instance i : data.at(pos)) {
            PortalRuntime rt = index.find(i.key());
            // An instance stored here for a definition of a different block is skipped.
            if (rt != null && rt.portalBlock == block) return new Resolved(rt, i);
        }
        //no stored instance, try to recover one
        final PortalInstanceData.Instance recovered =
                PortalRecovery.recover(level, pos, block);
        if (recovered != null) {
            final PortalRuntime rt = index.find(recovered.key());
            if (rt != null) return new Resolved(rt, recovered);
        }
        final PortalRuntime fallback = index.runtimeOf(defs[0]);
        if (fallback != null) {
            // The id holds the block and dimension, not the position, so only the first unrecorded
            // position per block and dimension is reported.
            warnOnce("shared:" + block.hashCode() + ":" + level.dimension().identifier(), false,
                    "The portal block " + block + " is shared by " + defs.length
                    + " definitions, but the portal at " + pos.toShortString()
                    + " is not in the instance data of " + level.dimension().identifier()
                    + "; using " + fallback.key.identifier());
            return new Resolved(fallback, null);
        }
        return null;
    }

    private static void warnOnce(String id, boolean warn, String message) {
        // WARNED is never cleared here, so each id is logged at most once while the class is
        // loaded.
        if (!WARNED.add(id)) return;
        if (warn) LibWoverPortal.C.LOG.warn(message);
        else LibWoverPortal.C.LOG.debug(message);
    }

    /** Is a traveller in {@code current} taking the return trip of this definition? */
    public static boolean isReturning(PortalDefinition definition, ResourceKey<Level> current) {
        // A definition whose return dimension equals its destination dimension never counts as
        // returning.
        return current == definition.destination().dimension()
               && definition.returnDimension() != current;
    }

    /**
     * Cross-dimension planar conversion, clamped to the world border and the
     * logical height of the target.
     */
    public static BlockPos approximate(Vec3 pos, double factor, ServerLevel target) {
        final Vec3 scaled = PortalExit.scale(pos, factor);
        final WorldBorder border = target.getWorldBorder();
        // The border clamps X and Z. Y is clamped separately between the target's minimum Y and
        // its logical height.
        final BlockPos clamped = border.clampToBounds(scaled.x, scaled.y, scaled.z);
        return new BlockPos(clamped.getX(),
                PortalExit.clampY(scaled.y, target.getMinY(), target.getLogicalHeight()),
                clamped.getZ());
    }

    /**
     * The teleport transition of {@code entity} standing inside the portal block
     * at {@code entryPos}, or {@code null} when there is no definition, the
     * destination dimension does not exist or no target can be found.
     */
    @Nullable
    public static TeleportTransition destination(
            WoverPortalBlock block,
            ServerLevel current,
            Entity entity,
            BlockPos entryPos
    ) {
        // The isEmpty check skips the map lookup for every entity on every tick while nothing is
        // traced.
        if (!TRACED.isEmpty()) {
            final AtomicInteger counter = TRACED.get(entity.getUUID());
            if (counter != null) counter.incrementAndGet();
        }
        final Resolved resolved = resolve(block, current, entryPos);
        // The lookup is split so the cooldown step can see which definition was resolved.
        final TeleportTransition t = destination(block, current, entity, entryPos, resolved);
        //a failed lookup puts the entity on cooldown so it is not retried every tick
        if (t == null) {
            // A positive definition cooldown is used. Zero or no definition falls back to the
            // entity's default portal cooldown.
            if (resolved != null && resolved.runtime().definition.cooldown() > 0) {
                entity.setPortalCooldown(resolved.runtime().definition.cooldown());
            } else {
                entity.setPortalCooldown();
            }
        }
        return t;
    }

    @Nullable
    private static TeleportTransition destination(
            WoverPortalBlock block,
            ServerLevel current,
            Entity entity,
            BlockPos entryPos,
            @Nullable Resolved resolved
    ) {
        if (resolved == null) {
            warnOnce("nodef:" + block.hashCode(), true,
                    "The portal block " + block + " has no portal definition, it leads nowhere");
            return null;
        }
        final PortalRuntime rt = resolved.runtime();
        final PortalDefinition def = rt.definition;

        final boolean returning = isReturning(def, current.dimension());
        //a return trip without link strategies uses the default chain
        final List<LinkStrategy> chain = returning
                ? (def.returnTrip().link().isEmpty() ? DEFAULT_RETURN_LINK : def.returnTrip().link())
                : def.destination().link();
        ResourceKey<Level> targetKey = returning
                ? def.returnDimension() : def.destination().dimension();
        //a chain starting with a return link follows the entity's stored return point
        final boolean followsStored;
        if (chain.isEmpty() || !(chain.get(0) instanceof ReturnLink)) {
            followsStored = false;
        } else {
            final ReturnPoint stored = ReturnPoints.get(entity, rt.key);
            // A stored point is followed only when it leads to another dimension than the normal
            // target and that level exists. Otherwise the ordinary target stays.
            if (stored != null && stored.dimension() != targetKey
                && current.getServer().getLevel(stored.dimension()) != null
            ) {
                targetKey = stored.dimension();
                followsStored = true;
            } else {
                followsStored = false;
            }
        }

        final ServerLevel target = current.getServer().getLevel(targetKey);
        if (target == null) {
            warnOnce("nolevel:" + rt.key + targetKey, true,
                    "The portal " + rt.key.identifier() + " leads to "
                    + targetKey.identifier() + ", which does not exist");
            return null;
        }

        //the declared scale of the trip wins, the vanilla coordinate scale is
        //only the fallback; following a stored return point ignores both scales
        final Optional<PortalScale> declared = followsStored
                ? Optional.empty()
                : (returning ? def.returnScale() : def.destination().scale());
        final double factor = declared
                .map(PortalScale::factor)
                .orElseGet(() -> DimensionType.getTeleportationScale(
                        current.dimensionType(), target.dimensionType()));

        //the approximate target position the link strategies search around
        final BlockPos approx = approximate(entity.position(), factor, target);

        final BlockState entryState = current.getBlockState(entryPos);
        // The entry block may already be gone or replaced, and then the block's default axis
        // stands in.
        final Direction.Axis sourceAxis = entryState.is(block)
                ? block.axis(entryState)
                : block.axes().defaultAxis();
        // The stored rectangle is trusted only while the entry block is still this portal.
        // Otherwise the frame is flood-filled, limited to 32.
        final PortalRect sourceRect = resolved.instance() != null && entryState.is(block)
                ? resolved.instance().rect()
                : PortalGeometry.floodRect(current, entryPos, sourceAxis, 32);

        final LinkContext ctx = new LinkContext(
                current,
                target,
                entity,
                rt.key,
                def,
                sourceAxis,
                approx,
                factor,
                returning,
                !entity.isSpectator()
        );

        ExitTarget exit = null;
        boolean usedReturn = false;
        for (final LinkStrategy strategy : chain) {
            // Strategies run in order and the first present exit wins. A throwing strategy does
            // not abort the chain.
            try {
                final var t = strategy.resolve(ctx);
                if (t.isPresent()) {
                    exit = t.get();
                    // This records whether the exit came from a return link, so its stored point
                    // is consumed after the teleport.
                    usedReturn = strategy instanceof ReturnLink;
                    break;
                }
            } catch (RuntimeException e) {
                //a failing strategy is logged, the next one in the chain is tried
                LibWoverPortal.C.LOG.error(
                        "The link strategy " + strategy + " of " + rt.key.identifier()
                        + " failed", e);
            }
        }
        if (exit == null) {
            warnOnce("nolink:" + rt.key + (returning ? ":return" : ":to"), true,
                    "No link strategy of the " + (returning ? "return trip" : "destination")
                    + " of the portal " + rt.key.identifier() + " found a target near "
                    + approx.toShortString() + " in " + targetKey.identifier()
                    + "; the portal leads nowhere (this is logged once)");
            return null;
        }

        final TeleportTransition planned = transition(
                entity,
                target,
                exit,
                sourceRect,
                def
        );
        //the departure point is computed before the event may change the trip
        final ReturnPoint departure = returning ? null : departure(current, entity, sourceRect);
        final TeleportTransition decided = PortalEventsImpl.BEFORE_TRAVEL.resolve(
                new PortalTrip(entity, rt.key, current, entryPos, returning, planned)
        );
        // A null from the event cancels the trip. The public destination then puts the entity on
        // cooldown, as for any failed lookup.
        if (decided == null) return null;

        //the return points are updated after the teleport, starting from a
        //snapshot taken now
        final boolean consumed = usedReturn;
        final ResourceKey<PortalDefinition> key = rt.key;
        // The snapshot is taken now, not read again after the teleport. Bookkeeping then starts
        // from these points: a consumed return point for this key is removed, and a new departure
        // replaces it.
        final Map<ResourceKey<PortalDefinition>, ReturnPoint> kept =
                ReturnPoints.snapshot(entity);
        //the teleported entity may be a new instance, both get the same points
        final TeleportTransition.PostTeleportTransition bookkeeping = moved -> {
            final Map<ResourceKey<PortalDefinition>, ReturnPoint> points = new HashMap<>(kept);
            if (consumed) points.remove(key);
            if (departure != null) points.put(key, departure);
            ReturnPoints.replace(moved, points);
            // The teleport may produce a new entity instance. The old one gets the same map so
            // both agree on their return points.
            if (moved != entity) ReturnPoints.replace(entity, points);
        };
        // The transition is rebuilt so bookkeeping runs after whatever post-teleport steps the
        // event's result carries, even when a listener replaced the planned trip.
        return new TeleportTransition(
                decided.newLevel(),
                decided.position(),
                decided.deltaMovement(),
                decided.yRot(),
                decided.xRot(),
                decided.missingRespawnBlock(),
                decided.asPassenger(),
                decided.relatives(),
                decided.postTeleportTransition().then(bookkeeping)
        );
    }

    /**
     * Where {@code entity} left the portal: a standable spot in front of the
     * source portal in the direction of movement (or facing), with the
     * entity's rotation.
     */
    public static ReturnPoint departure(
            ServerLevel level,
            Entity entity,
            PortalRect sourceRect
    ) {
        final Vec3 velocity = entity.getKnownMovement();
        double dx = velocity.x, dz = velocity.z;
        // A horizontal speed under 0.001 blocks per tick (squared 1.0e-6) counts as standing
        // still. Then the facing step is used, e.g. north gives dx 0, dz -1.
        if (dx * dx + dz * dz < 1.0e-6) {
            final Direction facing = entity.getDirection();
            dx = facing.getStepX();
            dz = facing.getStepZ();
        }
        final Vec3 spot = PortalExit.inFront(
                sourceRect,
                entity.position(),
                dx,
                dz,
                candidate -> LinkSupport.standable(
                        level,
                        Mth.floor(candidate.x),
                        Mth.floor(candidate.y),
                        Mth.floor(candidate.z)
                )
        );
        return new ReturnPoint(level.dimension(), spot, entity.getYRot(), entity.getXRot());
    }

    /**
     * Portal sound and ticket, then the definition's cooldown and arrive
     * effects once the entity is on the target.
     */
    private static TeleportTransition.PostTeleportTransition post(PortalDefinition def) {
        final Optional<PortalEffect> arrive = def.effects().arrive();
        return TeleportTransition.PLAY_PORTAL_SOUND
                .then(TeleportTransition.PLACE_PORTAL_TICKET)
                .then(teleported -> {
                    if (def.cooldown() > 0) teleported.setPortalCooldown(def.cooldown());
                    else teleported.setPortalCooldown();
                    // Effects play at mid-body height, e.g. Y + 0.9 for an entity 1.8 tall.
                    if (arrive.isPresent() && teleported.level() instanceof ServerLevel level) {
                        PortalEffectsPlayer.ARRIVE_EFFECTS.incrementAndGet();
                        PortalEffectsPlayer.play(level, arrive.get(),
                                teleported.getX(),
                                teleported.getY() + teleported.getBbHeight() / 2.0,
                                teleported.getZ());
                    }
                });
    }

    /** Turn an exit into a placed, oriented transition ready for {@code changeDimension}. */
    public static TeleportTransition transition(
            Entity entity,
            ServerLevel target,
            ExitTarget exit,
            PortalRect sourceRect,
            PortalDefinition def
    ) {
        final TeleportTransition.PostTeleportTransition post = post(def);

        //an absolute point may carry the orientation itself
        if (exit.portal() == null) {
            // An exit with a yaw is absolute: pitch defaults to 0 and nothing is relative.
            if (exit.yRot() != null) {
                return new TeleportTransition(
                        target,
                        exit.pos(),
                        Vec3.ZERO,
                        exit.yRot().floatValue(),
                        exit.xRot() == null ? 0.0f : exit.xRot().floatValue(),
                        Set.<Relative>of(),
                        post
                );
            }
            // DELTA and ROTATION are relative, so zero velocity and zero angles keep the entity's
            // own motion and rotation.
            return new TeleportTransition(
                    target,
                    exit.pos(),
                    Vec3.ZERO,
                    0.0f,
                    0.0f,
                    Relative.union(Relative.DELTA, Relative.ROTATION),
                    post
            );
        }

        final EntityDimensions dims = entity.getDimensions(entity.getPose());
        final double w = dims.width();
        final double h = dims.height();
        final PortalRect out = exit.portal();
        final PortalExit.Relative relation = PortalExit.relative(
                sourceRect,
                entity.position(),
                w,
                h
        );
        final Vec3 velocity = entity.getKnownMovement();

        PortalExit.Placement placement = PortalExit.place(
                sourceRect,
                out,
                relation,
                velocity,
                w,
                h,
                false
        );
        //a floor portal exit that is obstructed tries the placement below
        if (out.axis() == Direction.Axis.Y
            && !target.noCollision(entity, dims.makeBoundingBox(placement.pos()))
        ) {
            final PortalExit.Placement below =
                    PortalExit.place(sourceRect, out, relation, velocity, w, h, true);
            if (target.noCollision(entity, dims.makeBoundingBox(below.pos()))) {
                placement = below;
            }
        }
        //a floor portal prefers a standable spot beside it
        if (out.axis() == Direction.Axis.Y) {
            final TeleportTransition beside = besideFloorPortal(
                    entity, target, out, placement, dims, velocity, post);
            if (beside != null) return beside;
        }
        final Vec3 pos = PortalShape.findCollisionFreePosition(placement.pos(), target, entity, dims);

        if (placement.yRot() != null) {
            // Relative X_ROT with 0 keeps the pitch while the yaw is set absolutely.
            return new TeleportTransition(target, pos, placement.velocity(),
                    placement.yRot().floatValue(), 0.0f, Set.of(Relative.X_ROT), post);
        }
        return new TeleportTransition(
                target,
                pos,
                placement.velocity(),
                placement.quarterTurns() * 90.0f,
                0.0f,
                Relative.ROTATION,
                post
        );
    }

    /**
     * A collision free, standable spot on the floor beside a floor portal,
     * facing the portal's centre, or {@code null} when no side fits.
     */
    @Nullable
    private static TeleportTransition besideFloorPortal(
            Entity entity,
            ServerLevel target,
            PortalRect out,
            PortalExit.Placement placement,
            EntityDimensions dims,
            Vec3 velocity,
            TeleportTransition.PostTeleportTransition post
    ) {
        // The same stillness threshold as in departure picks the facing instead of the velocity.
        double dx = velocity.x, dz = velocity.z;
        if (dx * dx + dz * dz < 1.0e-6) {
            final Direction facing = entity.getDirection();
            dx = facing.getStepX();
            dz = facing.getStepZ();
        }
        final Vec3 centre = out.centre();
        //sides in the order given for the movement direction
        for (Direction side : PortalExit.floorSides(dx, dz)) {
            final double[] spot = PortalExit.besideFloor(
                    out, side, placement.pos().x, placement.pos().z);
            final int bx = Mth.floor(spot[0]), bz = Mth.floor(spot[1]);
            // Unloaded chunks are skipped so this check loads nothing.
            if (!target.hasChunkAt(new BlockPos(bx, out.f(), bz))) continue;
            if (!target.getWorldBorder().isWithinBounds(bx, bz)) continue;
            // The spot must be standable one block above the portal's plane.
            if (!LinkSupport.standable(target, bx, out.f() + 1, bz)) continue;

            Vec3 pos = new Vec3(spot[0], out.f() + 1, spot[1]);
            pos = PortalShape.findCollisionFreePosition(pos, target, entity, dims);
            // The nudged position is checked again, since the search may still end in a collision.
            if (!target.noCollision(entity, dims.makeBoundingBox(pos))) continue;
            final float yaw = PortalExit.yawTowards(pos.x, pos.z, centre.x, centre.z);
            // Velocity and angles are absolute here, so the entity arrives at rest, looking at the
            // portal's centre.
            return new TeleportTransition(target, pos, Vec3.ZERO, yaw, 0.0f,
                    Set.<Relative>of(), post);
        }
        return null;
    }

}
