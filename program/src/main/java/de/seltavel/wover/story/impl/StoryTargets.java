package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.api.NpcKeys;
import de.seltavel.wover.story.api.NpcSpawnLocation;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.StoryState;
import de.seltavel.wover.story.api.StoryTarget;
import de.seltavel.wover.story.impl.spawn.NearestStructureLocation;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/// Resolving where a story target points: NPCs by their loaded body, form, last-seen spot, home
/// or planned spawn place; fixed positions as given; structures by their nearest start.
@ApiStatus.Internal
public final class StoryTargets {
    private StoryTargets() {
    }

    /// The first known position of an NPC: present body, else last seen, else home.
    ///
    /// Pure: the candidates are decided by the caller (`npcPosition`), which keeps this ladder
    /// testable without a server.
    public static Optional<GlobalPos> firstKnown(
        final Optional<GlobalPos> body,
        final Optional<GlobalPos> lastSeen,
        final Optional<GlobalPos> home
    ) {
        // Without a planned fallback, an NPC with no known position resolves to empty.
        return firstKnown(body, lastSeen, home, Optional::empty);
    }

    public static Optional<GlobalPos> firstKnown(
        final Optional<GlobalPos> body,
        final Optional<GlobalPos> lastSeen,
        final Optional<GlobalPos> home,
        final Supplier<Optional<GlobalPos>> planned
    ) {
        if (body.isPresent()) {
            return body;
        }
        if (lastSeen.isPresent()) {
            return lastSeen;
        }
        if (home.isPresent()) {
            return home;
        }
        // Nothing known yet: fall back to where the spawn plan would place the character.
        return planned.get();
    }

    /// Known position of an NPC, by identifier.
    public static Optional<GlobalPos> npcPosition(final MinecraftServer server, final Identifier npc) {
        // A null level turns off the planned fallback, so `BlockPos.ZERO` is never used as a
        // search origin.
        return npcPosition(server, npc, null, BlockPos.ZERO);
    }

    /// Known position of an NPC, by identifier — falling back to the spawn plan near `from` when a
    /// level is given.
    public static Optional<GlobalPos> npcPosition(
        final MinecraftServer server,
        final Identifier npc,
        @Nullable final ServerLevel level,
        final BlockPos from
    ) {
        // A loaded but dead body does not count as present.
        final var body = NpcKeys.npc(npc)
            .entity(server)
            .filter(LivingEntity::isAlive)
            .map(b -> GlobalPos.of(b.level().dimension(), b.blockPosition()));
        final var state = StoryState.get(server).existingNpc(npc);
        // The form is looked up only when there is no living body, and it takes the body's place
        // in the order.
        final var form = body.isPresent() ? Optional.<GlobalPos>empty()
            : state.flatMap(s -> FormLogic.formPosition(server, npc, s));
        // Both the last dimension and the last position must be known; either one alone gives
        // nothing.
        final var seen = state.flatMap(s -> s.lastDimension().flatMap(d -> s.lastPos().map(p -> GlobalPos.of(d, p))));
        final var home = state.flatMap(NpcState::home).map(h -> GlobalPos.of(h.dimension(), h.pos()));
        return firstKnown(
            body.isPresent() ? body : form,
            seen,
            home,
            () -> level == null ? Optional.empty() : planned(level, npc, from)
        );
    }

    /// Where the spawn plan would place this character: the nearest start of their home
    /// structure, else of the first nearest-structure spawn location that has one. A character
    /// with no definition or no such structure has no position.
    static Optional<GlobalPos> planned(final ServerLevel level, final Identifier npc, final BlockPos from) {
        final var definition = NpcKeys.npc(npc).get(level);
        if (definition.isEmpty()) {
            return Optional.empty();
        }
        final var def = definition.get();
        // The home structure first, then the first spawn location that names a structure.
        var start = def.home()
            .structure()
            .flatMap(s -> Shrines.nearestStart(level, s, from));
        if (start.isEmpty()) {
            for (final var where : def.spawn().where()) {
                if (where instanceof final NearestStructureLocation near) {
                    start = Shrines.nearestStart(level, near.structure(), from);
                    if (start.isPresent()) {
                        break;
                    }
                }
            }
        }
        // The result is placed in the level that was searched.
        return start.map(s -> GlobalPos.of(level.dimension(), s.box().getCenter()));
    }

    /// Resolves a `StoryTarget` to a concrete position.
    ///
    /// `structure` targets take the center of the start box of the structure nearest to `from`.
    ///
    /// The first matching shape wins, in the order NPC, position, structure.
    public static Optional<GlobalPos> locate(final ServerLevel level, final BlockPos from, final StoryTarget target) {
        if (target.npc().isPresent()) {
            return npcPosition(level.getServer(), target.npc().get(), level, from);
        }
        if (target.pos().isPresent()) {
            final var where = target.pos().get();
            // A position without a dimension is taken to lie in the caller's level.
            return Optional.of(GlobalPos.of(target.dimension().orElse(level.dimension()), where));
        }
        // Searched only in the caller's level. A target with none of the three shapes resolves to
        // empty.
        return target.structure()
            .flatMap(id -> Shrines.nearestStart(level, id, from))
            .map(start -> GlobalPos.of(level.dimension(), start.box().getCenter()));
    }

    /// Resolves a structure target at least `minDistance` blocks (horizontally) away from `from`.
    /// Other targets, or a non-positive `minDistance`, resolve as `locate` does.
    ///
    /// Probes two opposite directions, `minDistance + 64` blocks out, at an angle derived from
    /// `seed`; the first probe whose nearest start lies far enough away wins, else nothing.
    public static Optional<GlobalPos> locateAway(
        final ServerLevel level,
        final BlockPos from,
        final StoryTarget target,
        final int minDistance,
        final int seed
    ) {
        if (minDistance <= 0 || target.structure().isEmpty()) {
            return locate(level, from, target);
        }
        final var least = (double) minDistance * minDistance;
        // For example, a `minDistance` of 100 probes 164 blocks out.
        final var reach = minDistance + 64;
        // The probe direction depends on the seed, so different seeds aim at different structures.
        final var angle = Math.floorMod(seed, 360) * Math.PI / 180;
        for (var side = 0; side < 2; side++) {
            final var a = angle + Math.PI * side;
            // The second probe sits 180 degrees from the first. With seed 0 and reach 164, the
            // probes land at x+164 and x-164.
            final var probe = from.offset((int) Math.round(Math.cos(a) * reach), 0, (int) Math.round(Math.sin(a) * reach));
            final var start = target.structure()
                .flatMap(id -> Shrines.nearestStart(level, id, probe))
                .map(s -> GlobalPos.of(level.dimension(), s.box().getCenter()));
            if (start.isPresent()) {
                // Only horizontal distance is compared; height differences are ignored.
                final double dx = start.get().pos().getX() - from.getX();
                final double dz = start.get().pos().getZ() - from.getZ();
                if (dx * dx + dz * dz >= least) {
                    return start;
                }
            }
        }
        // There is no fallback to `locate` here: if neither probe is far enough, nothing is
        // returned.
        return Optional.empty();
    }
}
