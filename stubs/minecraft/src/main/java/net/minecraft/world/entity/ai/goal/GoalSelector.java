// Stand-in for Minecraft (not served from Maven Central): a mob's goals by priority; each tick stops the goals that cannot go on, starts the ones that can, and ticks the running ones.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    public void tick() {
        for (WrappedGoal w : availableGoals) if (w.isRunning() && !w.canContinueToUse()) w.stop();
        availableGoals.stream().sorted(Comparator.comparingInt(WrappedGoal::getPriority)).forEach(w -> {
            if (!w.isRunning() && w.canUse()) w.start();
        });
        for (WrappedGoal w : availableGoals) if (w.isRunning()) w.tick();
    }
}
