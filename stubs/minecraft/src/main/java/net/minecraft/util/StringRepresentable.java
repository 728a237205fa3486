// Stand-in for Minecraft (not served from Maven Central): a value written by its serialized name; fromEnum gives the codec of an enum.
package net.minecraft.util;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get());
    }

    /** Reads an enum constant by its serialized name; writes the name. */
    final class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Map<String, E> byName;

        EnumCodec(E[] values) {
            this.byName = Arrays.stream(values).collect(Collectors.toMap(StringRepresentable::getSerializedName, Function.identity(), (a, b) -> a, java.util.LinkedHashMap::new));
        }

        @Override
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(name -> {
                E value = byName.get(name);
                return value != null ? DataResult.success(Pair.of(value, ops.empty()))
                        : DataResult.error(() -> "Unknown element name: " + name + " (expected one of " + byName.keySet() + ")");
            });
        }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input.getSerializedName()));
        }
    }
}
