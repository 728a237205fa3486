package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;

import de.seltavel.wover.core.api.codec.WoverCodecs;

import java.util.Optional;

/**
 * Which hand of a memory a condition looks at: first-hand, second-hand, or {@link #ANY}.
 * A memory without provenance counts as first-hand.
 */
public enum MemoryHand {
	ANY,
	FIRST,
	SECOND;

	public static final Codec<MemoryHand> CODEC = WoverCodecs.enumOf(MemoryHand.class);

	/** Whether a condition pinning this hand matches a slot whose provenance is {@code provenance}. */
	public boolean matches(Optional<MemoryProvenance> provenance) {
		// An absent provenance, or one without heardFrom, counts as first-hand. So FIRST matches
		// an empty Optional and SECOND never does.
		boolean second = provenance.map(MemoryProvenance::isSecondHand).orElse(false);
		return switch (this) {
			case ANY -> true;
			case FIRST -> !second;
			case SECOND -> second;
		};
	}
}
