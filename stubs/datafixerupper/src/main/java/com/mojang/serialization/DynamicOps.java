// Stand-in for DataFixerUpper (not served from Maven Central): the operations of one data format
// (JSON, NBT, ...) that codecs encode to and decode from.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A format implements the abstract methods; the rest have defaults built on them. Map keys are
 * values of the format (strings for JSON and NBT); a format's values must have equals and hashCode
 * by content, as MapLike looks keys up by them.
 */
public interface DynamicOps<T> {
    /** The value that stands for nothing (JSON null, NBT end tag); the start of every encoding. */
    T empty();

    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    T createNumeric(Number value);

    DataResult<String> getStringValue(T input);

    T createString(String value);

    /** The list with the value appended; the list may be empty(). */
    DataResult<T> mergeToList(T list, T value);

    /** The map with the entry added; the map may be empty(). */
    DataResult<T> mergeToMap(T map, T key, T value);

    /** The entries of a map; a value may be null where the format holds a null. */
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Stream<T>> getStream(T input);

    T createList(Stream<T> input);

    /** The map without the key; anything else unchanged. */
    T remove(T input, String key);

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    /** Formats without booleans store them as a byte 0 or 1. */
    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            int[] values = new int[list.size()];
            for (int i = 0; i < values.length; i++) {
                DataResult<Number> number = getNumberValue(list.get(i));
                if (number.result().isEmpty()) return DataResult.error(() -> "Not a list of integers: " + input);
                values[i] = number.result().get().intValue();
            }
            return DataResult.success(IntStream.of(values));
        });
    }

    default T createIntList(IntStream input) {
        return createList(input.mapToObj(this::createInt));
    }

    default DataResult<T> mergeToList(T list, List<T> values) {
        if (list.equals(empty())) return DataResult.success(createList(values.stream()));
        return getStream(list).map(old -> createList(Stream.concat(old, values.stream())));
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        Stream<Pair<T, T>> added = values.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
        if (map.equals(empty())) return DataResult.success(createMap(added));
        return getMapValues(map).map(old -> createMap(Stream.concat(old, added)));
    }

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            Map<T, T> map = new LinkedHashMap<>();
            entries.forEach(pair -> {
                if (pair.getSecond() != null) map.put(pair.getFirst(), pair.getSecond());
            });
            return MapLike.forMap(map, this);
        });
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder<>(this);
    }

    /** Helper for convertTo: the input as a list of outOps. */
    default <U> U convertList(DynamicOps<U> outOps, T input) {
        List<U> out = new ArrayList<>();
        getStream(input).result().ifPresent(s -> s.forEach(e -> out.add(convertTo(outOps, e))));
        return outOps.createList(out.stream());
    }

    /** Helper for convertTo: the input as a map of outOps. */
    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        List<Pair<U, U>> out = new ArrayList<>();
        getMapValues(input).result().ifPresent(s -> s.forEach(p -> {
            if (p.getSecond() != null) out.add(Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond())));
        }));
        return outOps.createMap(out.stream());
    }
}
