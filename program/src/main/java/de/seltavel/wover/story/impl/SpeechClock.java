package de.seltavel.wover.story.impl;

import org.jetbrains.annotations.ApiStatus;

/**
 * Timing of an NPC's spontaneous speech, in game time: when the next idle and hurt lines may come, and when anything
 * was last said.
 */
@ApiStatus.Internal
public final class SpeechClock {
    //game time of the next idle line
    private long nextIdle;
    /**
     * Game time of the next hurt line; 0 until set.
     */
    private long nextHurt;
    //game time of the last line of any kind
    private long lastSaid = Long.MIN_VALUE;

    public long nextIdle() {
        return nextIdle;
    }

    public void setNextIdle(long gameTime) {
        this.nextIdle = gameTime;
    }

    public long nextHurt() {
        return nextHurt;
    }

    public void setNextHurt(long gameTime) {
        this.nextHurt = gameTime;
    }

    public long lastSaid() {
        return lastSaid;
    }

    /**
     * Overwrites the last time. `lastSaid` starts at `Long.MIN_VALUE`, below every game time,
     * until the first line.
     */
    public void said(long gameTime) {
        lastSaid = gameTime;
    }
}
