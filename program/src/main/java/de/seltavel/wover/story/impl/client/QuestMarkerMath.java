package de.seltavel.wover.story.impl.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.ApiStatus;

/**
 * Where a quest marker sits and how visible it is.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class QuestMarkerMath {
    private QuestMarkerMath() {}

    /** Beyond this the marker is not drawn at all. */
    public static final double MAX_DISTANCE = 64.0;

    /** Inside this it is at full strength. */
    public static final double FADE_FROM = 48.0;

    /** The peak rise of the bounce. */
    public static final double BOUNCE_HEIGHT = 0.12;

    /** One rise and fall, in seconds. */
    public static final double BOUNCE_SECONDS = 1.4;

    /** Opaque out to {@link #FADE_FROM}, then fading to nothing by {@link #MAX_DISTANCE}. */
    public static float alpha(double distanceSqr) {
        // A negative squared distance is clamped so sqrt never yields NaN.
        double distance = Math.sqrt(Math.max(0.0, distanceSqr));
        if (distance >= MAX_DISTANCE) return 0.0f;
        if (distance <= FADE_FROM) return 1.0f;
        // E.g. distance 56: (64 - 56) / 16 = 0.5.
        return (float) ((MAX_DISTANCE - distance) / (MAX_DISTANCE - FADE_FROM));
    }

    /** The rise above the resting height: up to {@link #BOUNCE_HEIGHT}, then back. */
    public static double bounce(double seconds) {
        // At phase 0.5 the rise peaks at 0.12; at phase 0 it is back at rest.
        double phase = (seconds / BOUNCE_SECONDS) % 1.0;
        return BOUNCE_HEIGHT * 0.5 * (1.0 - Math.cos(phase * Math.PI * 2.0));
    }
}
