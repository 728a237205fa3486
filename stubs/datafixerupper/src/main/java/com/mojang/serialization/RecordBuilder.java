// Stand-in for DataFixerUpper (not served from Maven Central): collects the fields of an encoded
// map, and the errors met while encoding them.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<T, T> fields = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public RecordBuilder<T> add(T key, T value) {
        fields.put(key, value);
        return this;
    }

    public RecordBuilder<T> add(String key, T value) {
        return add(ops.createString(key), value);
    }

    public RecordBuilder<T> add(T key, DataResult<T> value) {
        value.resultOrPartial(errors::add).ifPresent(v -> add(key, v));
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops.createString(key), value);
    }

    public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
        result.error().ifPresent(e -> errors.add(e.message()));
        return this;
    }

    /** The fields merged into the prefix; an error (with the merged map as partial) if any field failed. */
    public DataResult<T> build(T prefix) {
        DataResult<T> merged = ops.mergeToMap(prefix, fields);
        if (errors.isEmpty()) return merged;
        String message = String.join("; ", errors);
        return merged.result().<DataResult<T>>map(m -> DataResult.error(() -> message, m))
                .orElseGet(() -> DataResult.error(() -> message));
    }
}
