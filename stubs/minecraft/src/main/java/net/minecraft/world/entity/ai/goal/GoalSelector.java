// Stand-in for Minecraft (not served from Maven Central): a mob's goals by priority; each tick stops the goals that cannot go on, starts the ones that can
// (a goal starts only while each of its flags is free or held by a goal of lower priority, which it stops), and ticks the running ones.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    public void tick() {
        for (WrappedGoal w : availableGoals) if (w.isRunning() && !w.canContinueToUse()) w.stop();
        lockedFlags.values().removeIf(w -> !w.isRunning());
        availableGoals.stream().sorted(Comparator.comparingInt(WrappedGoal::getPriority)).forEach(w -> {
            if (w.isRunning() || w.getFlags().stream().anyMatch(f -> lockedFlags.containsKey(f) && !lockedFlags.get(f).canBeReplacedBy(w))
                    || !w.canUse()) return;
            for (Goal.Flag flag : w.getFlags()) {
                WrappedGoal held = lockedFlags.put(flag, w);
                if (held != null) held.stop();
            }
            w.start();
        });
        for (WrappedGoal w : availableGoals) if (w.isRunning()) w.tick();
    }
}
