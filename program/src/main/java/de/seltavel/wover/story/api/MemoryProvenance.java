package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Where a memory came from: whether it is shared, its origin and change time, and, for second-hand
 * memories, who it was heard from and when it was received.
 */
public record MemoryProvenance(
		boolean shared,
		Optional<Identifier> origin,
		long changedAt,
		Optional<Identifier> heardFrom,
		long receivedAt
) {
	/**
	 * A missing shared flag defaults to true. Missing times default to 0.
	 */
	public static final Codec<MemoryProvenance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.BOOL.optionalFieldOf("shared", true).forGetter(MemoryProvenance::shared),
			Identifier.CODEC.optionalFieldOf("origin").forGetter(MemoryProvenance::origin),
			Codec.LONG.optionalFieldOf("changed_at", 0L).forGetter(MemoryProvenance::changedAt),
			Identifier.CODEC.optionalFieldOf("heard_from").forGetter(MemoryProvenance::heardFrom),
			Codec.LONG.optionalFieldOf("received_at", 0L).forGetter(MemoryProvenance::receivedAt)
	).apply(instance, MemoryProvenance::new));

	/** First-hand and shared, changed at the given time. */
	public static MemoryProvenance firstHandShared(long changedAt) {
		// heardFrom is empty, so isSecondHand is false. A received time of 0 marks it as never
		// passed on.
		return new MemoryProvenance(true, Optional.empty(), changedAt, Optional.empty(), 0L);
	}

	/**
	 * Only heardFrom decides this. origin and receivedAt play no part.
	 */
	public boolean isSecondHand() {
		return heardFrom.isPresent();
	}
}
