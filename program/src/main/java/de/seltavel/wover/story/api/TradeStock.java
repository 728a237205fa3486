package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Persistent per-merchant trade bookkeeping. {@code uses} is how often each
 * offer was traded since its restock; {@code lastUse} is the clock of the last
 * trade at this merchant; {@code since} is when each offer was first traded
 * since its restock; {@code -1} means not set. Both lists are indexed by
 * offer position within a trade table.
 */
public record TradeStock(Map<Identifier, List<Integer>> uses, long lastUse,
						 Map<Identifier, List<Long>> since) {
	/**
	 * One day is 24000 ticks.
	 */
	public static final long DAY = 24000L;
	/** Nothing traded, nothing recorded. */
	public static final TradeStock EMPTY = new TradeStock(Map.of(), 0L, Map.of());

	/** Without any first-trade times. */
	public TradeStock(Map<Identifier, List<Integer>> uses, long lastUse) {
		this(uses, lastUse, Map.of());
	}

	/** Day index of a clock value; the unit restocks reconcile in. */
	public static long dayOf(long clockTime) {
		// floorDiv keeps negative clocks on the correct day: -1 is day -1, not 0, and 47999 is day
		// 1.
		return Math.floorDiv(clockTime, DAY);
	}

	/**
	 * Missing fields read as empty or 0, and negative use counts fail to decode.
	 */
	public static final Codec<TradeStock> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.unboundedMap(Identifier.CODEC, Codec.intRange(0, Integer.MAX_VALUE).listOf())
					.optionalFieldOf("uses", Map.of()).forGetter(TradeStock::uses),
			Codec.LONG.optionalFieldOf("last_use", 0L).forGetter(TradeStock::lastUse),
			Codec.unboundedMap(Identifier.CODEC, Codec.LONG.listOf())
					.optionalFieldOf("since", Map.of()).forGetter(TradeStock::since)
	).apply(i, TradeStock::new));

	/** Nothing traded anywhere. */
	public boolean isEmpty() {
		// Only use counts decide emptiness; first-trade times alone do not count.
		for (List<Integer> list : uses.values()) {
			for (int used : list) {
				if (used > 0) return false;
			}
		}
		return true;
	}

	public int uses(ResourceKey<TradeTable> table, int index) {
		List<Integer> list = uses.get(table.identifier());
		// An unknown table or an index out of range reads as 0 uses.
		return list == null || index < 0 || index >= list.size() ? 0 : list.get(index);
	}

	/** Set the use count {@code n} of the given offer, stamped {@code now}. */
	public TradeStock withUses(ResourceKey<TradeTable> table, int index, int n, long now) {
		// Copy-on-write: every list is copied so this record's maps are never changed.
		// LinkedHashMap keeps the table order.
		Map<Identifier, List<Integer>> all = new LinkedHashMap<>();
		uses.forEach((id, v) -> all.put(id, new ArrayList<>(v)));
		List<Integer> list = all.computeIfAbsent(table.identifier(), id -> new ArrayList<>());
		while (list.size() <= index) list.add(0);
		// Missing slots are padded with 0. A negative n is clamped to 0, and lastUse becomes now.
		list.set(index, Math.max(0, n));
		return new TradeStock(all, now, since);
	}

	/** When this offer was first traded since its restock, when it has been. */
	public java.util.OptionalLong since(ResourceKey<TradeTable> table, int index) {
		List<Long> list = since.get(table.identifier());
		// A negative stored value means the time was never set.
		if (list == null || index < 0 || index >= list.size() || list.get(index) < 0) {
			return java.util.OptionalLong.empty();
		}
		return java.util.OptionalLong.of(list.get(index));
	}

	/** Set when this offer was first traded since its restock. */
	public TradeStock withSince(ResourceKey<TradeTable> table, int index, long start) {
		Map<Identifier, List<Long>> all = new LinkedHashMap<>();
		since.forEach((id, v) -> all.put(id, new ArrayList<>(v)));
		List<Long> list = all.computeIfAbsent(table.identifier(), id -> new ArrayList<>());
		while (list.size() <= index) list.add(-1L);
		// Slots in between are padded with -1, meaning unset. The start is clamped to 0 so it can
		// never read as unset.
		list.set(index, Math.max(0, start));
		return new TradeStock(uses, lastUse, all);
	}

	/**
	 * This stock as of {@code now}: once a new day has begun since the last
	 * trade, or when nothing is used, the merchant is fully restocked.
	 */
	public TradeStock restocked(long now) {
		// With lastUse 23999 (day 0) and now 24000 (day 1), the result is EMPTY, which also drops
		// all first-trade times.
		if (!isEmpty() && dayOf(now) <= dayOf(lastUse)) return this;
		return EMPTY;
	}
}
