/*
 * Computes a speech bubble's outer size from measured text line widths. Width comes from the
 * widest line plus horizontal padding, height from the line count plus vertical padding, and each
 * is raised to its minimum.
 */
package de.seltavel.wover.story.impl.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.ApiStatus;

/**
 * Pure geometry of the speech bubble.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public record BubbleLayout(int width, int height, int textW) {
    public static final int MAX_TEXT_WIDTH = 120;
    public static final int MAX_LINES = 2;
    public static final int PADDING_X = 6;
    public static final int PADDING_Y = 3;
    public static final int LINE_HEIGHT = 9;
    public static final int MIN_WIDTH = 24;
    public static final int MIN_HEIGHT = 10;

    /** Size for the measured text lines - never smaller than the minimum. */
    public static BubbleLayout of(int... lineWidths) {
        int widest = 0;
        for (int w : lineWidths) {
            widest = Math.max(widest, w);
        }
        return new BubbleLayout(
                Math.max(MIN_WIDTH, widest + 2 * PADDING_X),
                Math.max(MIN_HEIGHT, lineWidths.length * LINE_HEIGHT + 2 * PADDING_Y),
                widest
        );
    }
}
