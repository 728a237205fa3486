/*
 * Runs on the MOVE flag and polls every ten calls of canUse, asking Fear for the nearest feared
 * sources and FearRules for a reaction before planning a flee path. The canUse method leaves
 * reaction, nearest and path in fields that start then consumes, so start must only follow a
 * successful canUse. While the goal runs, tick rechecks on every tenth game tick, changing speed
 * or setting reaction to NONE, which makes canContinueToUse end the goal. The stop method resets
 * that state.
 */
package de.seltavel.wover.block.impl.fear;

import de.seltavel.wover.block.api.fear.Fear;
import de.seltavel.wover.block.api.fear.FearRules;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Makes a mob move away from the nearest feared block, as decided by {@link FearRules}.
 * The flee target is a random position away from the source; when none is found, a point
 * straight away from the source is used instead.
 */
public final class FearGoal extends Goal {
    private final PathfinderMob mob;
    private int cooldown;
    private FearRules.Reaction reaction = FearRules.Reaction.NONE;
    private Fear.Nearest nearest;
    /**
     * Long.MIN_VALUE marks "never reacted", so recentlyReacted is false until the first start.
     */
    private long lastReaction = Long.MIN_VALUE;
    private Path path;

    public FearGoal(PathfinderMob mob) {
        this.mob = mob;
        // A random start from 0 to 9 staggers the checks of mobs created together.
        this.cooldown = mob.getRandom().nextInt(10);
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    private boolean recentlyReacted() {
        // True within 20 game ticks of the last reaction; this value feeds FearRules.react.
        return lastReaction != Long.MIN_VALUE && mob.level().getGameTime() - lastReaction <= 20L;
    }

    private FearRules.Reaction look() {
        // On a client level there is no lookup, and nearest keeps its old value.
        if (!(mob.level() instanceof ServerLevel level)) return FearRules.Reaction.NONE;
        nearest = Fear.nearest(level, mob.position());
        return FearRules.react(nearest.afraidSqr(), nearest.terrifiedSqr(), recentlyReacted());
    }

    @Override
    public boolean canUse() {
        // The pre-decrement means only a count of 0 or less proceeds. Passengers never flee.
        if (--cooldown > 0 || mob.isPassenger()) return false;
        cooldown = 10;

        FearRules.Reaction found = look();
        if (found == FearRules.Reaction.NONE) return false;

        BlockPos from = nearest.source(found);
        if (from == null) return false;

        Vec3 source = Vec3.atCenterOf(from);
        // Tries a random spot up to 16 blocks horizontally and 7 vertically away from the source's
        // center.
        Vec3 away = DefaultRandomPos.getPosAway(mob, 16, 7, source);
        if (away == null) away = straightAway(source);
        if (away == null) return false;

        path = mob.getNavigation().createPath(away.x, away.y, away.z, 0);
        if (path == null) return false;

        reaction = found;
        return true;
    }

    private Vec3 straightAway(Vec3 source) {
        Vec3 here = mob.position();
        Vec3 direction = new Vec3(here.x - source.x, 0.0, here.z - source.z);
        // A mob almost exactly above or below the source has no horizontal direction, so there is
        // no fallback point.
        if (direction.lengthSqr() < 1.0E-4) return null;
        // A mob 3 east and 4 south of the source gets the direction (0.6, 0, 0.8) and moves to a
        // point 4.8 further east and 6.4 further south, at the same height.
        return here.add(direction.normalize().scale(8.0));
    }

    @Override
    public boolean canContinueToUse() {
        // The goal ends when navigation finishes or when tick has set reaction to NONE.
        return reaction != FearRules.Reaction.NONE && !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        lastReaction = mob.level().getGameTime();
        if (reaction.dropsTarget()) mob.setTarget(null);
        mob.getNavigation().moveTo(path, reaction.speed());
    }

    @Override
    public void stop() {
        reaction = FearRules.Reaction.NONE;
        path = null;
        mob.getNavigation().stop();
        // After stopping, a check comes again after 2 calls instead of 10.
        cooldown = 2;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        long now = mob.level().getGameTime();
        // The target is cleared on every tick, so a target set in between is dropped again.
        if (reaction.dropsTarget()) mob.setTarget(null);
        // Uses absolute game time, so rescans happen only on ticks divisible by 10.
        if (now % 10L != 0L) return;

        FearRules.Reaction found = look();
        if (found == FearRules.Reaction.NONE) {
            reaction = FearRules.Reaction.NONE;
            return;
        }
        lastReaction = now;
        if (found != reaction) {
            reaction = found;
            // Only the speed changes; the current path is kept.
            mob.getNavigation().setSpeedModifier(reaction.speed());
        }
    }
}
