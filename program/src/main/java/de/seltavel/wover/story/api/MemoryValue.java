/*
 * Holds a memory's value as one of three records: boolean, int or text. CODEC infers the variant
 * from the shape of the input. STORAGE_CODEC packs it into one tagged string through stored() and
 * reverses that with parseStored. The of factories build the variants, and the text one rejects
 * null. display() gives the bare value for messages.
 */
package de.seltavel.wover.story.api;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Objects;

/** A value held by a memory: a boolean, an integer or a text. */
public sealed interface MemoryValue {
    /**
     * The variant is chosen from the input's own type, trying a boolean the ops keep distinct from
     * numbers, then number, then boolean, then string.
     */
    Codec<MemoryValue> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<MemoryValue, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Boolean> asBool = ops.getBooleanValue(input);
            if (asBool.result().isPresent()) {
                T boolForm = ops.createBoolean(asBool.result().get());
                // A boolean is taken here only if re-creating it gives back the same input and
                // that form differs from byte 1 or 0; with ops that store booleans as bytes, a
                // stored 1 would otherwise read back as true, so such inputs fall through to the
                // number branch.
                if (boolForm.equals(input)
                        && !boolForm.equals(ops.createByte((byte) (asBool.result().get() ? 1 : 0)))) {
                    return DataResult.success(Pair.of(new Bool(asBool.result().get()), ops.empty()));
                }
            }

            DataResult<Number> number = ops.getNumberValue(input);
            // Numbers are truncated to int, so 2.7 becomes 2.
            if (number.result().isPresent()) {
                return DataResult.success(Pair.of(new Int(number.result().get().intValue()), ops.empty()));
            }

            // This second boolean attempt is reached only for non-numeric input, accepting
            // booleans the strict check above turned away.
            DataResult<Boolean> bool = ops.getBooleanValue(input);
            if (bool.result().isPresent()) {
                return DataResult.success(Pair.of(new Bool(bool.result().get()), ops.empty()));
            }

            // Anything else must be a string; the error names all three accepted kinds.
            return ops.getStringValue(input)
                    .map(text -> Pair.of((MemoryValue) new Text(text), ops.empty()))
                    .mapError(error -> "Expected a boolean, a number or a string: " + error);
        }

        @Override
        public <T> DataResult<T> encode(MemoryValue input, DynamicOps<T> ops, T prefix) {
            // Encoding ignores prefix and always succeeds; the switch needs no default because the
            // interface is sealed over the three records.
            return DataResult.success(switch (input) {
                case Bool bool -> ops.createBoolean(bool.value());
                case Int integer -> ops.createInt(integer.value());
                case Text text -> ops.createString(text.value());
            });
        }
    };

    /**
     * The saving representation: one string per memory, a type letter and a
     * colon before the value, such as {@code b:true}, {@code i:3} or {@code s:...}.
     */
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

    /** A short human readable representation for messages. */
    String display();

    /** The saving representation: one string per memory. */
    String stored();

    private static DataResult<MemoryValue> parseStored(String s) {
        // Input shorter than two characters or without a colon in second place is rejected, for
        // example "x" or "ab:1"; "s:" passes and gives empty text.
        if (s.length() < 2 || s.charAt(1) != ':') {
            return DataResult.error(() -> "Not a stored memory value: " + s);
        }

        String body = s.substring(2);
        return switch (s.charAt(0)) {
            // parseBoolean accepts "true" in any case and turns every other body into false, so
            // "b:yes" decodes as false rather than failing.
            case 'b' -> DataResult.success(new Bool(Boolean.parseBoolean(body)));
            case 'i' -> {
                try {
                    // "i:42" gives 42, while a body such as "4.5" or one beyond int range is
                    // reported as an error.
                    yield DataResult.success(new Int(Integer.parseInt(body)));
                } catch (NumberFormatException e) {
                    yield DataResult.error(() -> "Not an integer: " + body);
                }
            }
            case 's' -> DataResult.success(new Text(body));
            default -> DataResult.error(() -> "Unknown memory value type in " + s);
        };
    }

    record Bool(boolean value) implements MemoryValue {
        @Override
        public String display() {
            return Boolean.toString(this.value);
        }

        @Override
        public String stored() {
            return "b:" + this.value;
        }
    }

    record Int(int value) implements MemoryValue {
        @Override
        public String display() {
            return Integer.toString(this.value);
        }

        @Override
        public String stored() {
            return "i:" + this.value;
        }
    }

    record Text(String value) implements MemoryValue {
        @Override
        public String display() {
            return this.value;
        }

        @Override
        public String stored() {
            // Text is stored unescaped; parseStored keeps everything after the first two
            // characters, so colons inside the text survive the round trip.
            return "s:" + this.value;
        }
    }
}
