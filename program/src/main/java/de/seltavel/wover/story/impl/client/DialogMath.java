package de.seltavel.wover.story.impl.client;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.ApiStatus;

/**
 * Pure, Minecraft-free helpers of the dialog screen: UV-cover scaling for the
 * background, typewriter timing and page cycling, and hash-based ambient
 * particles (render each frame but derive from the elapsed clock and index,
 * so they carry no state of their own).
 */
@ApiStatus.Internal
public final class DialogMath {
    /** Default size of the background texture. */
    public static final int DEFAULT_TEXTURE_WIDTH = 1024;
    public static final int DEFAULT_TEXTURE_HEIGHT = 576;

    /** Characters of dialogue revealed per game tick. */
    public static final float CHARS_PER_TICK = 1.0f;

    /** Maximum alpha of a sparkle at its twinkle peak. */
    public static final float SPARKLE_MAX_ALPHA = 0.7f;

    private DialogMath() {
    }

    /**
     * Wraps a cycling index by {@code delta}. Returns {@code -1} when there is
     * nothing to cycle; an unset (or out of range) index starts at the first
     * element going forward, at the last going backward.
     */
    public static int cycle(int index, int count, int delta) {
        if (count <= 0) return -1;
        // Examples: cycle(-1, 5, 1) gives 0, cycle(-1, 5, -1) gives 4. A delta of 0 counts as
        // forward.
        if (index < 0 || index >= count) return delta >= 0 ? 0 : count - 1;
        // floorMod keeps backward wraps in range: index 0 with delta -1 and count 5 gives 4.
        return Math.floorMod(index + delta, count);
    }

    /**
     * UV crop {@code {u0, u1, v0, v1}} that fills the screen like CSS
     * {@code cover} (the image is centered, its overflow clipped away).
     */
    public static float[] coverUv(int textureWidth, int textureHeight, int screenWidth, int screenHeight) {
        // Example: a 1024x576 texture on an 800x600 screen gives scale max(0.78, 1.04) = 1.04.
        // visibleU is 0.75 and visibleV is 1, giving {0.125, 0.875, 0, 1}.
        float scale = Math.max(screenWidth / (float) textureWidth, screenHeight / (float) textureHeight);
        float visibleU = Math.min(1, screenWidth / (textureWidth * scale));
        float visibleV = Math.min(1, screenHeight / (textureHeight * scale));
        float u0 = (1 - visibleU) / 2;
        float v0 = (1 - visibleV) / 2;
        return new float[]{u0, u0 + visibleU, v0, v0 + visibleV};
    }

    /** How many characters the typewriter has revealed. */
    public static int visibleChars(int ticks, float partial, int length) {
        // The cast truncates, and the clamp keeps the result within 0..length even for negative
        // time.
        return Math.max(0, Math.min(length, (int) ((ticks + partial) * CHARS_PER_TICK)));
    }

    /** Splits a list into consecutive chunks of at most {@code chunkSize} (at least one, possibly empty). */
    public static <T> List<List<T>> chunk(List<T> items, int chunkSize) {
        // A chunk size of 0 or less is treated as 1.
        int size = Math.max(1, chunkSize);
        List<List<T>> chunks = new ArrayList<>();
        for (int i = 0; i < items.size(); i += size) {
            // Copied so a chunk does not change when the source list does.
            chunks.add(List.copyOf(items.subList(i, Math.min(items.size(), i + size))));
        }
        // Empty input still yields one empty chunk, so there is always a first page.
        if (chunks.isEmpty()) chunks.add(List.of());
        return chunks;
    }

    /**
     * State of ambient sparkle {@code i} at {@code seconds}, within a
     * {@code w} x {@code h} area: {@code {x, y, alpha, size}} (size 1-2 px).
     * Pure function of (clock, index): no state is kept between frames.
     */
    public static float[] sparkle(int i, float seconds, int w, int h) {
        float x0 = hash(i, 1);
        float y0 = hash(i, 2);
        // Period ranges from 4 to 10 seconds.
        float period = 4 + 6 * hash(i, 3);
        float phase = hash(i, 4);
        float driftSpeed = 0.15f + 0.25f * hash(i, 5);
        float driftAmount = 2 + 3 * hash(i, 6);

        // Twinkle: a smooth hump in [0, 1], cubed so the sparkle stays dark
        // most of the period and flashes briefly.
        float wave = 0.5f - 0.5f * (float) Math.cos(2 * Math.PI * (seconds / period + phase));
        // Cubing keeps mid-hump values low: wave 0.5 gives 0.7 * 0.125 ≈ 0.09.
        float alpha = SPARKLE_MAX_ALPHA * wave * wave * wave;

        // Slow drift around the spawn point.
        float x = x0 * w + driftAmount * (float) Math.sin(seconds * driftSpeed + phase * 6.28f);
        float y = y0 * h + driftAmount * (float) Math.cos(seconds * driftSpeed * 0.8f + phase * 6.28f);
        // About 30 % of sparkles are 2 px, the rest 1 px.
        float size = hash(i, 7) < 0.3f ? 2 : 1;
        return new float[]{x, y, alpha, size};
    }

    /** Deterministic hash of (index, salt) to [0, 1). */
    private static float hash(int index, int salt) {
        // The multiplications overflow and wrap in int arithmetic as part of the mixing.
        int h = index * 0x9E3779B1 + salt * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        h ^= h >>> 15;
        // The low 24 bits divided by 2^24 give a value in [0, 1), exact in a float.
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }
}
