// Stand-in for Minecraft (not served from Maven Central): when an animation started, in ticks; stopped is Integer.MIN_VALUE.
package net.minecraft.world.entity;

public class AnimationState {
    private static final int STOPPED = Integer.MIN_VALUE;
    private int startTick = STOPPED;

    public void start(int tick) {
        this.startTick = tick;
    }

    public void startIfStopped(int tick) {
        if (!isStarted()) start(tick);
    }

    public void animateWhen(boolean condition, int tick) {
        if (condition) startIfStopped(tick);
        else stop();
    }

    public void stop() {
        this.startTick = STOPPED;
    }

    public boolean isStarted() {
        return startTick != STOPPED;
    }

    public void copyFrom(AnimationState other) {
        this.startTick = other.startTick;
    }
}
