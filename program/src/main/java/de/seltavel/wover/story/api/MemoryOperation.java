package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.Optional;

/** How a {@link MemoryValue} is applied to the previously recorded one. */
public enum MemoryOperation {
    /** The exact value replaces whatever was recorded. */
    SET,
    /** An integer is added to the previous integer, defaulting to zero. */
    ADD;

    public static final Codec<MemoryOperation> CODEC = WoverCodecs.enumOf(MemoryOperation.class);

    public MemoryValue apply(Optional<MemoryValue> before, MemoryValue value) {
        // SET returns the new value unchanged. So does ADD when the new value is not an integer.
        if (this == SET || !(value instanceof MemoryValue.Int add)) return value;

        // A previous value that is absent or not an integer counts as zero.
        long base = before.filter(v -> v instanceof MemoryValue.Int)
                .map(v -> (long) ((MemoryValue.Int) v).value())
                .orElse(0L);
        // Adding in long cannot overflow, and the result is clamped to int range, so MAX_VALUE
        // plus 1 stays MAX_VALUE.
        long sum = base + add.value();
        return MemoryValue.of((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sum)));
    }
}
