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
 * What happens when something enters a portal block: which definition, which
 * destination, and where (and facing which way) the traveller lands.
 *
 * <p>Return trips can follow a {@link ReturnPoint} that the traveller left
 * behind on its way out; these are stored on the traveller, see
 * {@link ReturnPoints}.
 */
public final class PortalTravel {
    /**
     * How the trip back is made when a definition does not declare one: prefer
     * an existing portal, otherwise build one.
     */
    public static final List<LinkStrategy> DEFAULT_RETURN_LINK =
            List.of(LinkStrategy.existingPortal(), LinkStrategy.createPortal());

    /** Counts the destination lookups of traced entities. */
    public static final Map<UUID, AtomicInteger> TRACED = new ConcurrentHashMap<>();

    /**
     * Ids already logged by warnOnce. The set only grows, so each id is logged at most once while
     * the class stays loaded.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private PortalTravel() {}

    /**
     * The portal an entity entering a portal block gets sent through.
     *
     * @param runtime  the portal
     * @param instance the placed instance of this portal, or {@code null} if it
     *                 is not known
     */
    public record Resolved(PortalRuntime runtime, PortalInstanceData.@Nullable Instance instance) {
    }

    /**
     * Looks the portal up in this level's instance data. Returns {@code null}
     * when the block has no usable portal definition.
     */
    public static @Nullable Resolved resolve(WoverPortalBlock block, ServerLevel level, BlockPos pos) {
        PortalDefinition[] defs = block.definitions();
        // No definitions means no Resolved. The caller then logs "nodef" and applies the default
        // cooldown.
        if (defs.length == 0) return null;

        PortalIndex index = PortalIndex.current();
        PortalInstanceData data = PortalInstanceData.of(level);

        if (defs.length == 1) {
            PortalRuntime rt = index.runtimeOf(defs[0]);
            if (rt == null) return null; // unregistered: the block leads nowhere

            // A known instance of this definition at pos settles it.
            for (PortalInstanceData.Instance i : data.at(pos)) {
                // Matching is by definition key, so an instance of another definition at the same
                // position is skipped.
                if (i.key().equals(rt.key)) return new Resolved(rt, i);
            }
            // Not in the instance data: try to recover it from the level.
            PortalInstanceData.Instance recovered = PortalRecovery.recover(level, pos, block);
            // A recovered instance of another definition is dropped, but the trip still goes ahead
            // with a null instance. The source rect then comes from a flood fill instead.
            return new Resolved(rt, recovered != null && recovered.key().equals(rt.key) ? recovered : null);
        }

        // Several definitions share this block - the instance data is the only
        // thing that can tell them apart.
        for (PortalInstanceData.Instance i : data.at(pos)) {
            PortalRuntime rt = index.find(i.key());
            // The block check is by identity, so an instance whose definition uses another block
            // is passed over.
            if (rt != null && rt.portalBlock == block) return new Resolved(rt, i);
        }

        // Not in the instance data: try to recover it from the level.
        PortalInstanceData.Instance recovered = PortalRecovery.recover(level, pos, block);
        if (recovered != null) {
            PortalRuntime rt = index.find(recovered.key());
            // Unlike the single-definition case, a recovered instance is accepted for any
            // registered definition.
            if (rt != null) return new Resolved(rt, recovered);
        }

        // Nothing known about this portal: the first definition wins, which is
        // worth saying once.
        PortalRuntime fallback = index.runtimeOf(defs[0]);
        if (fallback != null) {
            // The id holds the block's hash and the dimension, not the position. It therefore logs
            // once per block and dimension, at debug level only.
            warnOnce("shared:" + block.hashCode() + ":" + level.dimension().identifier(), false,
                    "The portal block " + block + " is shared by " + defs.length +
                            " definitions, but the portal at " + pos.toShortString() + " is not in the " +
                            "instance data of " + level.dimension().identifier() + "; using " +
                            fallback.key.identifier());
            return new Resolved(fallback, null);
        }
        return null;
    }

    /**
     * Logs a message once per id - this runs per entity per tick, so a message
     * that is not deduplicated would flood the log.
     */
    private static void warnOnce(String id, boolean warn, String message) {
        // add() is atomic, so of several concurrent callers with the same id only one logs.
        if (!WARNED.add(id)) return;
        if (warn) LibWoverPortal.C.LOG.warn(message);
        else LibWoverPortal.C.LOG.debug(message);
    }

    /**
     * Whether the traveller is on the return trip: it is in the destination
     * dimension, and that is not also the return dimension.
     */
    public static boolean isReturning(PortalDefinition definition, ResourceKey<Level> current) {
        // Keys are compared with ==, which relies on ResourceKey instances being interned. When
        // the destination dimension equals the return dimension this is always false, so such a
        // portal always uses the outbound chain.
        return current == definition.destination().dimension()
                && definition.returnDimension() != current;
    }

    /**
     * Where {@code pos} lands once it has crossed dimensions at {@code factor},
     * clamped into the target's world border and height.
     */
    public static BlockPos approximate(Vec3 pos, double factor, ServerLevel target) {
        Vec3 scaled = PortalExit.scale(pos, factor);
        WorldBorder border = target.getWorldBorder();
        // X and Z are clamped by the world border, Y separately against the level's minimum Y and
        // logical height.
        BlockPos clamped = border.clampToBounds(scaled.x, scaled.y, scaled.z);
        return new BlockPos(
                clamped.getX(),
                PortalExit.clampY(scaled.y, target.getMinY(), target.getLogicalHeight()),
                clamped.getZ()
        );
    }

    /**
     * Computes where {@code entity}, entering {@code block} at {@code entryPos}
     * in {@code current}, should land.
     *
     * @return {@code null} if the portal leads nowhere or the trip was
     * cancelled; the entity then gets a portal cooldown
     */
    public static @Nullable TeleportTransition destination(
            WoverPortalBlock block,
            ServerLevel current,
            Entity entity,
            BlockPos entryPos) {
        // Count this lookup for traced entities.
        if (!TRACED.isEmpty()) {
            // The emptiness check saves a map lookup on every call when nothing is traced.
            AtomicInteger t = TRACED.get(entity.getUUID());
            if (t != null) t.incrementAndGet();
        }
        Resolved r = resolve(block, current, entryPos);
        TeleportTransition t = destination(block, current, entity, entryPos, r);
        // No trip: use the definition's cooldown if it has one, the default
        // cooldown otherwise.
        if (t == null) {
            // A cooldown of zero or less falls back to the default cooldown. This also runs when a
            // listener cancelled the trip.
            if (r != null && r.runtime().definition.cooldown() > 0) {
                entity.setPortalCooldown(r.runtime().definition.cooldown());
            }
            else {
                entity.setPortalCooldown();
            }
        }
        return t;
    }

    private static @Nullable TeleportTransition destination(
            WoverPortalBlock block,
            ServerLevel current,
            Entity entity,
            BlockPos entryPos,
            @Nullable Resolved r) {
        if (r == null) {
            warnOnce("nodef:" + block.hashCode(), true,
                    "The portal block " + block + " has no portal definition, it leads nowhere");
            return null;
        }

        PortalRuntime rt = r.runtime();
        PortalDefinition def = rt.definition;
        boolean returning = isReturning(def, current.dimension());
        // Only the return trip falls back to DEFAULT_RETURN_LINK. An empty outbound chain resolves
        // nothing and ends in the "nolink" warning.
        List<LinkStrategy> chain = returning
                ? (def.returnTrip().link().isEmpty() ? DEFAULT_RETURN_LINK : def.returnTrip().link())
                : def.destination().link();

        ResourceKey<Level> targetKey = returning ? def.returnDimension() : def.destination().dimension();
        // A chain that starts with a return link follows the traveller's stored
        // return point to the dimension it came from, if that level exists.
        boolean restored = false;
        List<LinkStrategy> chainRc = chain;
        // Only a ReturnLink in first position redirects the target dimension; one further down the
        // chain does not.
        if (!chainRc.isEmpty() && chainRc.get(0) instanceof ReturnLink) {
            ReturnPoint stored = ReturnPoints.get(entity, rt.key);
            // The stored point is ignored if it names the target dimension anyway, or if its level
            // does not exist on this server.
            if (stored != null
                    && stored.dimension() != targetKey
                    && current.getServer().getLevel(stored.dimension()) != null) {
                targetKey = stored.dimension();
                restored = true;
            }
        }
        ServerLevel target = current.getServer().getLevel(targetKey);
        if (target == null) {
            // The id joins portal key and target key, so it is logged once per portal and missing
            // level.
            warnOnce("nolevel:" + rt.key + targetKey, true,
                    "The portal " + rt.key.identifier() + " leads to " + targetKey.identifier() +
                            ", which does not exist");
            return null;
        }

        // A followed return point ignores the declared scale and uses the
        // dimensions' own teleportation scale.
        Optional<PortalScale> declared = restored ? Optional.empty()
                : returning ? def.returnScale() : def.destination().scale();
        double factor = declared
                .map(PortalScale::factor)
                .orElseGet(() -> DimensionType.getTeleportationScale(
                        current.dimensionType(),
                        target.dimensionType()
                ));

        BlockPos approx = approximate(entity.position(), factor, target);

        BlockState entryState = current.getBlockState(entryPos);
        // If the entry block is no longer this block, its axis cannot be read and the default axis
        // is used.
        Direction.Axis sourceAxis = entryState.is(block) ? block.axis(entryState) : block.axes().defaultAxis();
        // The instance's stored rect is used only while the block is still in place. Otherwise the
        // rect is flood-filled from entryPos with a limit argument of 32.
        PortalRect sourceRect = r.instance() != null && entryState.is(block)
                ? r.instance().rect()
                : PortalGeometry.floodRect(current, entryPos, sourceAxis, 32);

        // The last flag is false for spectators.
        LinkContext ctx = new LinkContext(
                current, target, entity, rt.key, def,
                sourceAxis, approx, factor, returning, !entity.isSpectator()
        );

        // First strategy that resolves wins. A link that throws is skipped, an
        // empty result is a miss and falls through to the next.
        ExitTarget exit = null;
        boolean usedReturn = false;
        // Only RuntimeExceptions are caught and logged, on every failure without deduplication; an
        // Error still propagates.
        for (LinkStrategy strategy : chain) {
            try {
                java.util.Optional<ExitTarget> t = strategy.resolve(ctx);
                if (t.isEmpty()) continue;
                exit = t.get();
                // Remembered so that the stored point is spent on arrival when a return link won.
                usedReturn = strategy instanceof ReturnLink;
                break;
            } catch (RuntimeException e) {
                LibWoverPortal.C.LOG.error(
                        "The link strategy " + strategy + " of " + rt.key.identifier() + " failed",
                        e
                );
            }
        }
        if (exit == null) {
            // Logged once per portal and direction.
            warnOnce("nolink:" + rt.key + (returning ? ":return" : ":to"), true,
                    "No link strategy of the " + (returning ? "return trip" : "destination") + " of the portal " +
                            rt.key.identifier() + " found a target near " + approx.toShortString() + " in " +
                            targetKey.identifier() + "; the portal leads nowhere (this is logged once)");
            return null;
        }

        // The departure is computed now, from the entity's position and movement before it leaves
        // the source level.
        TeleportTransition planned = transition(entity, target, exit, sourceRect, def);
        // On the way out, the spot in front of the source portal becomes the
        // point a later return comes back to.
        ReturnPoint departure = returning ? null : departure(current, entity, sourceRect);

        // Listeners get the last word: they may change or cancel the trip.
        TeleportTransition decided = PortalEventsImpl.BEFORE_TRAVEL.resolve(
                new PortalTrip(entity, rt.key, current, entryPos, returning, planned)
        );
        // A null decision means cancelled; the public destination then sets the cooldown.
        if (decided == null) return null;

        // On arrival: a used return point is spent and the departure is
        // recorded. The snapshot is written back whole, to the arriving entity
        // and to the one that left if they differ.
        boolean consumed = usedReturn;
        ResourceKey<PortalDefinition> key = rt.key;
        // The snapshot is taken before the teleport. Bookkeeping rewrites this copy, so any change
        // made to the entity's points in between is overwritten.
        Map<ResourceKey<PortalDefinition>, ReturnPoint> kept = ReturnPoints.snapshot(entity);
        TeleportTransition.PostTeleportTransition bookkeeping = teleported -> {
            // The snapshot is immutable, so edits go to a fresh copy.
            Map<ResourceKey<PortalDefinition>, ReturnPoint> points = new HashMap<>(kept);
            // Removal runs before put, so on an outbound trip that also used a return link the new
            // departure is what stays.
            if (consumed) points.remove(key);
            if (departure != null) points.put(key, departure);
            ReturnPoints.replace(teleported, points);
            // Non-player entities arrive as a new instance, so the entity that left gets the same
            // map as well.
            if (teleported != entity) ReturnPoints.replace(entity, points);
        };
        // Every field of the listeners' decision is kept; only the bookkeeping is appended after
        // their post actions.
        return new TeleportTransition(
                decided.newLevel(), decided.position(), decided.deltaMovement(),
                decided.yRot(), decided.xRot(),
                decided.missingRespawnBlock(), decided.asPassenger(), decided.relatives(),
                decided.postTeleportTransition().then(bookkeeping)
        );
    }

    /**
     * The return point {@code entity} leaves in {@code level}: a standable spot
     * in front of the source portal, with the entity's rotation.
     */
    public static ReturnPoint departure(ServerLevel level, Entity entity, PortalRect sourceRect) {
        // The direction away from the portal is the entity's movement, or its
        // facing if it is barely moving.
        Vec3 v = entity.getKnownMovement();
        double dx = v.x, dz = v.z;
        // A squared horizontal speed below 1.0e-6 means less than 0.001 blocks per tick. In that
        // case the facing gives a step of -1, 0 or 1 on each axis.
        if ((dx * dx + dz * dz) < 1.0e-6) {
            Direction d = entity.getDirection();
            dx = d.getStepX();
            dz = d.getStepZ();
        }
        Vec3 spot = PortalExit.inFront(
                sourceRect, entity.position(), dx, dz,
                c -> LinkSupport.standable(level, Mth.floor(c.x), Mth.floor(c.y), Mth.floor(c.z))
        );
        // The point lies in the source level, which is where a later return goes.
        return new ReturnPoint(level.dimension(), spot, entity.getYRot(), entity.getXRot());
    }

    private static TeleportTransition.PostTeleportTransition post(PortalDefinition def) {
        // Portal sound, ticket, the definition's cooldown and its arrive effect.
        Optional<PortalEffect> arrive = def.effects().arrive();
        // Runs on arrival. A cooldown of zero or less falls back to the default cooldown.
        return TeleportTransition.PLAY_PORTAL_SOUND
                .then(TeleportTransition.PLACE_PORTAL_TICKET)
                .then(e -> {
                    if (def.cooldown() > 0) e.setPortalCooldown(def.cooldown());
                    else e.setPortalCooldown();
                    // The arrive effect plays only on a server level, at the entity's mid-height.
                    if (arrive.isEmpty() || !(e.level() instanceof ServerLevel l)) return;
                    PortalEffectsPlayer.ARRIVE_EFFECTS.incrementAndGet();
                    PortalEffectsPlayer.play(l, arrive.get(),
                            e.getX(),
                            e.getY() + e.getBbHeight() / 2,
                            e.getZ()
                    );
                });
    }


    /**
     * The {@link TeleportTransition} carrying {@code entity} to {@code exit} in
     * {@code target}.
     *
     * <p>Without an exit portal the entity lands exactly on the exit position,
     * with the exit's rotation if it names one. With an exit portal the
     * position and velocity are mapped from the source rect onto the exit rect.
     */
    public static TeleportTransition transition(Entity entity, ServerLevel target, ExitTarget exit, PortalRect sourceRect, PortalDefinition def) {
        TeleportTransition.PostTeleportTransition post = post(def);

        if (exit.portal() == null) {
            // With empty relatives, position and yaw are absolute and velocity is zero. A missing
            // pitch becomes 0.
            if (exit.yRot() != null) {
                // Facing named: the position is exact, the rotation replaces.
                return new TeleportTransition(
                        target, exit.pos(), Vec3.ZERO,
                        exit.yRot().floatValue(), exit.xRot() == null ? 0f : exit.xRot().floatValue(),
                        Set.of(), post
                );
            }
            // Delta and rotation are relative, so adding zero keeps the entity's velocity and
            // rotation.
            return new TeleportTransition(
                    target, exit.pos(), Vec3.ZERO, 0f, 0f,
                    Relative.union(Relative.DELTA, Relative.ROTATION), post
            );
        }

        EntityDimensions dims = entity.getDimensions(entity.getPose());
        double w = dims.width();
        double h = dims.height();
        PortalRect out = exit.portal();

        PortalExit.Relative rel = PortalExit.relative(sourceRect, entity.position(), w, h);
        Vec3 velocity = entity.getKnownMovement();
        PortalExit.Placement pl = PortalExit.place(sourceRect, out, rel, velocity, w, h, false);

        // Floor exit portal: if the mapped position collides, try the
        // placement below the portal instead.
        if (out.axis() == Direction.Axis.Y
                && !target.noCollision(entity, dims.makeBoundingBox(pl.pos()))) {
            // Same mapping, with the last flag set to place below the portal. It is taken only if
            // that spot is free; otherwise the colliding placement stays.
            PortalExit.Placement below = PortalExit.place(sourceRect, out, rel, velocity, w, h, true);
            if (target.noCollision(entity, dims.makeBoundingBox(below.pos()))) {
                pl = below;
            }
        }

        // Floor exit portal: prefer landing beside it, facing it.
        if (out.axis() == Direction.Axis.Y) {
            // Landing beside takes precedence even over a free mapped placement.
            TeleportTransition beside = besideFloorPortal(entity, target, out, pl, dims, velocity, post);
            if (beside != null) return beside;
        }

        // The mapped position may still overlap blocks, so it is nudged to a free spot.
        Vec3 pos = PortalShape.findCollisionFreePosition(pl.pos(), target, entity, dims);
        if (pl.yRot() != null) {
            // The placement names a yaw: it replaces, the pitch is kept.
            return new TeleportTransition(
                    target, pos, pl.velocity(), pl.yRot().floatValue(), 0f,
                    Set.of(Relative.X_ROT), post
            );
        }
        // Rotation is relative, so yaw turns by the quarter turns: one turn adds 90 degrees and
        // pitch is kept.
        return new TeleportTransition(
                target, pos, pl.velocity(), pl.quarterTurns() * 90f, 0f,
                Relative.ROTATION, post
        );
    }

    /**
     * Lands the entity beside a floor portal, facing its centre, or
     * {@code null} when no free, standable spot was found.
     */
    private static @Nullable TeleportTransition besideFloorPortal(
            Entity entity,
            ServerLevel target,
            PortalRect out,
            PortalExit.Placement pl,
            EntityDimensions dims,
            Vec3 velocity,
            TeleportTransition.PostTeleportTransition post) {
        double dx = velocity.x, dz = velocity.z;
        // Same fallback as departure: a squared speed below 1.0e-6 uses the facing instead.
        if (dx * dx + dz * dz < 1.0e-6) {
            Direction d = entity.getDirection();
            dx = d.getStepX();
            dz = d.getStepZ();
        }
        Vec3 centre = out.centre();

        // Two distances from the portal edge, the farther one first, on each
        // candidate side.
        for (double dist : new double[] {1.5, 0.5}) {
            // On each side the farther distance, 1.5, is tried before 0.5.
            for (Direction side : PortalExit.floorSides(dx, dz)) {
                double[] xz = PortalExit.besideFloor(out, side, pl.pos().x, pl.pos().z, dist);
                int bx = Mth.floor(xz[0]);
                int bz = Mth.floor(xz[1]);
                // Unloaded chunks are skipped rather than loaded.
                if (!target.hasChunkAt(new BlockPos(bx, out.f(), bz))) continue;
                if (!target.getWorldBorder().isWithinBounds(bx, bz)) continue;
                if (!LinkSupport.standable(target, bx, out.f() + 1, bz)) continue;

                Vec3 feet = PortalShape.findCollisionFreePosition(
                        new Vec3(xz[0], out.f() + 1, xz[1]), target, entity, dims);
                // Standable is not the same as free of collisions.
                if (!target.noCollision(entity, dims.makeBoundingBox(feet))) continue;

                float yaw = PortalExit.yawTowards(feet.x, feet.z, centre.x, centre.z);
                // Lands with zero velocity, facing the portal centre, pitch 0.
                return new TeleportTransition(target, feet, Vec3.ZERO, yaw, 0f, Set.of(), post);
            }
        }
        return null;
    }
}
