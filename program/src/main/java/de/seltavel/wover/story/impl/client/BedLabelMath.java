package de.seltavel.wover.story.impl.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.ApiStatus;

/** The pure appear/disappear rules of the bed labels, apart from the renderer. */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class BedLabelMath {
    /** Within this distance a bed's label shows even when not looked at. */
    public static final double SHOW_DISTANCE = 6.0;

    /** Below this opacity a label is not rendered at all. */
    public static final float MIN_ALPHA = 0.02f;

    /** Seconds a label needs to fade from invisible to fully shown. */
    public static final float FADE_SECONDS = 0.25f;

    private BedLabelMath() {
    }

    /**
     * Whether a label should be shown: while looking at the bed, or when
     * within {@link #SHOW_DISTANCE}.
     */
    public static boolean shouldShow(double distanceSqr, boolean looking) {
        // Compares squared distances to avoid a root: 6 blocks becomes 36.
        return looking || distanceSqr <= SHOW_DISTANCE * SHOW_DISTANCE;
    }

    /** Moves an opacity towards its target, finishing in {@link #FADE_SECONDS}. */
    public static float approach(float current, boolean show, float seconds) {
        // Negative time counts as none. At 60 fps a frame is 1/60 s, so the step is about 0.067
        // and a full fade takes about 15 frames.
        float step = Math.max(0f, seconds) / FADE_SECONDS;
        float next = show ? current + step : current - step;
        // The result is clamped to 0..1.
        return Math.max(0f, Math.min(1f, next));
    }
}
