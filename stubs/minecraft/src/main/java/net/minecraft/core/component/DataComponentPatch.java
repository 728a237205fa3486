// Stand-in for Minecraft (not served from Maven Central): changes to an item's default components: values set, and components removed ("!id").
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    public static final Codec<DataComponentPatch> CODEC = Codec.of(DataComponentPatch::encode, DataComponentPatch::decode);

    private final Map<DataComponentType<?>, Optional<?>> changes;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = changes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return changes.entrySet();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> DataResult<T> encode(DataComponentPatch patch, DynamicOps<T> ops, T prefix) {
        List<Pair<T, T>> entries = new ArrayList<>();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.changes.entrySet()) {
            DataComponentType type = e.getKey();
            if (type.isTransient()) continue;
            Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (e.getValue().isEmpty()) {
                entries.add(Pair.of(ops.createString("!" + id), ops.emptyMap()));
                continue;
            }
            DataResult<T> value = type.codec().encodeStart(ops, e.getValue().get());
            if (value.error().isPresent()) return DataResult.error(() -> "Cannot encode component " + id + ": " + value.error().get().message());
            entries.add(Pair.of(ops.createString(id.toString()), value.result().get()));
        }
        return DataResult.success(ops.createMap(entries.stream()));
    }

    private static <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
        return ops.getMapValues(input).flatMap(stream -> {
            Builder builder = builder();
            for (Pair<T, T> entry : stream.toList()) {
                Optional<String> key = ops.getStringValue(entry.getFirst()).result();
                if (key.isEmpty()) return DataResult.error(() -> "Component key is no string: " + entry.getFirst());
                boolean removed = key.get().startsWith("!");
                Identifier id = Identifier.tryParse(removed ? key.get().substring(1) : key.get());
                DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                if (type == null || type.isTransient()) return DataResult.error(() -> "Unknown component type: " + key.get());
                if (removed) {
                    builder.changes.put(type, Optional.empty());
                    continue;
                }
                DataResult<?> value = type.codec().parse(ops, entry.getSecond());
                if (value.error().isPresent()) return DataResult.error(() -> "Bad value for component " + id + ": " + value.error().get().message());
                builder.changes.put(type, Optional.of(value.result().get()));
            }
            return DataResult.success(Pair.of(builder.build(), ops.empty()));
        });
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.changes.equals(changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    @Override
    public String toString() {
        return changes.toString();
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            changes.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            changes.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return changes.isEmpty() ? EMPTY : new DataComponentPatch(Collections.unmodifiableMap(new LinkedHashMap<>(changes)));
        }
    }
}
