/*
 * Holds one remembered boolean, integer or string and converts it in two ways. CODEC writes the
 * bare value and guesses its kind on reading. STORAGE_CODEC writes a one-letter tag, a colon and
 * the text, so the kind round-trips exactly. Each record supplies its own display and stored
 * forms, and parseStored undoes stored().
 */
package de.seltavel.wover.story.api;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Objects;

/**
 * A single remembered value: a boolean, an integer or a string.
 */
public sealed interface MemoryValue permits MemoryValue.Bool, MemoryValue.Int, MemoryValue.Text {
	/**
	 * The untagged form tries a boolean the ops keep apart from numbers, then number, then boolean,
	 * then string.
	 */
	Codec<MemoryValue> CODEC = new Codec<>() {
		@Override
		public <T> DataResult<Pair<MemoryValue, T>> decode(DynamicOps<T> ops, T input) {
			var asBool = ops.getBooleanValue(input).result();
			// Where the ops store a boolean as the byte 0 or 1, createBoolean yields the same
			// value as createByte, so the input is not taken as a boolean here and is read as a
			// number below. Only ops with a distinct boolean type take this branch.
			if (asBool.isPresent() && input.equals(ops.createBoolean(asBool.get()))
					&& !input.equals(ops.createByte((byte) (asBool.get() ? 1 : 0)))) {
				return DataResult.success(Pair.of(new Bool(asBool.get()), ops.empty()));
			}
			var number = ops.getNumberValue(input);
			if (number.result().isPresent()) {
				// intValue truncates fractions, so 2.7 becomes Int 2.
				return DataResult.success(Pair.of(new Int(number.result().get().intValue()), ops.empty()));
			}
			var bool = ops.getBooleanValue(input);
			if (bool.result().isPresent()) {
				return DataResult.success(Pair.of(new Bool(bool.result().get()), ops.empty()));
			}
			return ops.getStringValue(input)
					.map(s -> Pair.of((MemoryValue) new Text(s), ops.empty()))
					.mapError(e -> "Expected a boolean, a number or a string: " + e);
		}

		@Override
		public <T> DataResult<T> encode(MemoryValue input, DynamicOps<T> ops, T prefix) {
			return DataResult.success(switch (input) {
				case Bool b -> ops.createBoolean(b.value());
				case Int i -> ops.createInt(i.value());
				case Text t -> ops.createString(t.value());
			});
		}
	};

	/** The persistence codec writes one 'tag:value' string per memory value. */
	Codec<MemoryValue> STORAGE_CODEC = Codec.STRING.comapFlatMap(
			MemoryValue::parseStored,
			MemoryValue::stored
	);

	static MemoryValue of(boolean value) {
		return new Bool(value);
	}

	static MemoryValue of(int value) {
		return new Int(value);
	}

	static MemoryValue of(String value) {
		return new Text(Objects.requireNonNull(value));
	}

	/** The value as a human reads it. */
	String display();

	/** The 'tag:value' persistence form. */
	String stored();

	private static DataResult<MemoryValue> parseStored(String s) {
		// A tag letter and a colon must come first, so "b" alone or "bx" fails here.
		if (s.length() < 2 || s.charAt(1) != ':') {
			return DataResult.error(() -> "Not a stored memory value: " + s);
		}
		String body = s.substring(2);
		return switch (s.charAt(0)) {
			// Boolean.parseBoolean yields false for anything but "true" in any letter case, so
			// "b:yes" decodes as false.
			case 'b' -> DataResult.success(new Bool(Boolean.parseBoolean(body)));
			case 's' -> DataResult.success(new Text(body));
			case 'i' -> {
				try {
					// A bad integer such as "i:abc" or "i:99999999999" yields an error result
					// instead of throwing.
					yield DataResult.success(new Int(Integer.parseInt(body)));
				} catch (NumberFormatException e) {
					yield DataResult.error(() -> "Not an integer: " + body);
				}
			}
			default -> DataResult.error(() -> "Unknown memory value type in " + s);
		};
	}

	record Bool(boolean value) implements MemoryValue {
		@Override
		public String display() {
			return Boolean.toString(value);
		}

		@Override
		public String stored() {
			return "b:" + value;
		}
	}

	record Int(int value) implements MemoryValue {
		@Override
		public String display() {
			return Integer.toString(value);
		}

		@Override
		public String stored() {
			return "i:" + value;
		}
	}

	record Text(String value) implements MemoryValue {
		@Override
		public String display() {
			return value;
		}

		@Override
		public String stored() {
			return "s:" + value;
		}
	}
}
