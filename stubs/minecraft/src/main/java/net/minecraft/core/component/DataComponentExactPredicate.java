// Stand-in for Minecraft (not served from Maven Central): component values a stack must carry exactly.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.Objects;

public final class DataComponentExactPredicate {
    public static final DataComponentExactPredicate EMPTY = new DataComponentExactPredicate(DataComponentMap.EMPTY);
    /**
     * Input is read as a component patch, so a "!id" removal entry is accepted and dropped without
     * error; Minecraft reads this predicate as a plain map of component values, where such a key
     * fails to decode.
     */
    public static final Codec<DataComponentExactPredicate> CODEC = DataComponentPatch.CODEC.xmap(
            patch -> {
                Builder b = builder();
                patch.entrySet().forEach(e -> e.getValue().ifPresent(v -> b.values.put(e.getKey(), v)));
                return b.build();
            },
            predicate -> {
                DataComponentPatch.Builder b = DataComponentPatch.builder();
                predicate.expected.asMap().forEach((k, v) -> set(b, k, v));
                return b.build();
            });

    private final DataComponentMap expected;

    private DataComponentExactPredicate(DataComponentMap expected) {
        this.expected = expected;
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(DataComponentPatch.Builder b, DataComponentType<T> type, Object value) {
        b.set(type, (T) value);
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean test(DataComponentGetter components) {
        for (Map.Entry<DataComponentType<?>, Object> e : expected.asMap().entrySet()) {
            if (!Objects.equals(components.get(e.getKey()), e.getValue())) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentExactPredicate p && p.expected.equals(expected);
    }

    @Override
    public int hashCode() {
        return expected.hashCode();
    }

    public static final class Builder {
        private final java.util.Map<DataComponentType<?>, Object> values = new java.util.LinkedHashMap<>();

        public <T> Builder expect(DataComponentType<? super T> type, T value) {
            values.put(type, value);
            return this;
        }

        public DataComponentExactPredicate build() {
            DataComponentMap.Builder b = DataComponentMap.builder();
            values.forEach((k, v) -> setMap(b, k, v));
            return new DataComponentExactPredicate(b.build());
        }

        @SuppressWarnings("unchecked")
        private static <T> void setMap(DataComponentMap.Builder b, DataComponentType<T> type, Object value) {
            b.set(type, (T) value);
        }
    }
}
