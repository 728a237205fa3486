package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.Optional;

/**
 * How a memory action combines its value with what is already remembered. {@code SET} replaces it;
 * {@code ADD} adds an integer value to an existing integer (or to 0).
 */
public enum MemoryOperation {
	SET,
	ADD;

	public static final Codec<MemoryOperation> CODEC = WoverCodecs.enumOf(MemoryOperation.class);

	/** The memory after applying this operation to what was there. */
	public MemoryValue apply(Optional<MemoryValue> before, MemoryValue value) {
		// SET, or ADD with a non-integer value, replaces the old value outright.
		if (this == SET || !(value instanceof MemoryValue.Int add)) return value;
		// An absent or non-integer previous value counts as 0.
		long current = before
				.filter(b -> b instanceof MemoryValue.Int)
				.map(b -> (long) ((MemoryValue.Int) b).value())
				.orElse(0L);
		// Summing as long avoids int overflow. Example: Integer.MAX_VALUE plus 1 gives 2147483648,
		// which is clamped to 2147483647.
		long sum = current + add.value();
		// clamp instead of wrapping around int's range
		return MemoryValue.of((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sum)));
	}
}
