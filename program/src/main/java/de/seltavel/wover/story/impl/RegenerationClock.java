package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.NpcDefinition;

import org.jetbrains.annotations.ApiStatus;

/**
 * Clock of the NPC regeneration: it decides nothing itself, it only counts the ticks since the
 * last damage and returns how much health to heal in a tick.
 *
 * <p>Healing starts once {@link NpcDefinition.Regeneration#delayAfterDamage()} ticks have passed
 * since the last damage and then repeats every {@link NpcDefinition.Regeneration#interval()}
 * ticks while the NPC is hurt. The settings are passed in on every tick.
 */
@ApiStatus.Internal
public final class RegenerationClock {
    /** Measured in ticks since the last hit, saturating high against overflow. */
    private int sinceDamage = Integer.MAX_VALUE / 2;
    /** Countdown until the next healing in interval mode. */
    private int cooldown;

    public int sinceDamage() {
        return sinceDamage;
    }

    public void setSinceDamage(int ticks) {
        // Negative values are clamped to 0. Resetting the countdown lets healing start on the
        // first tick after the delay.
        this.sinceDamage = Math.max(0, ticks);
        this.cooldown = 0;
    }

    /** Call on EVERY hit: every damage restarts the delay. */
    public void damaged() {
        sinceDamage = 0;
        cooldown = 0;
    }

    /**
     * One tick of the clock. Returns the health to heal in this tick (0 if nothing is healed).
     *
     * @param hurt whether the health is BELOW the maximum; at the maximum there is nothing
     *             to heal
     */
    public float tick(NpcDefinition.Regeneration settings, boolean hurt) {
        // The count stops at Integer.MAX_VALUE / 2, the starting value, so a fresh clock is
        // already past any delay.
        if (sinceDamage < Integer.MAX_VALUE / 2) sinceDamage++;
        // With a delay of 60, the ticks after damaged() bring the count to 1 through 59 and heal
        // nothing; the tick reaching 60 heals.
        if (sinceDamage < settings.delayAfterDamage() || !hurt) {
            // Still within the delay or at full health: reset the countdown, so healing starts
            // right away once it is possible again.
            cooldown = 0;
            return 0F;
        }
        if (cooldown > 0) {
            cooldown--;
            return 0F;
        }
        // With an interval of 20, the cooldown becomes 19, so the next heal comes 20 ticks later.
        // An interval of 1 or less heals every tick.
        cooldown = settings.interval() - 1;
        return settings.amount();
    }
}
