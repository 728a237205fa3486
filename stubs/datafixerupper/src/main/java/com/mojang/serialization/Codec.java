// Stand-in for DataFixerUpper (not served from Maven Central): encodes and decodes values of one
// type over any DynamicOps, with the combinators the project uses.
package com.mojang.serialization;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<String> STRING = primitive("String", DynamicOps::getStringValue, DynamicOps::createString);
    Codec<Boolean> BOOL = primitive("Bool", DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<Integer> INT = primitive("Int", (ops, in) -> ops.getNumberValue(in).map(Number::intValue), DynamicOps::createInt);
    Codec<Long> LONG = primitive("Long", (ops, in) -> ops.getNumberValue(in).map(Number::longValue), DynamicOps::createLong);
    Codec<Float> FLOAT = primitive("Float", (ops, in) -> ops.getNumberValue(in).map(Number::floatValue), DynamicOps::createFloat);
    Codec<Double> DOUBLE = primitive("Double", (ops, in) -> ops.getNumberValue(in).map(Number::doubleValue), DynamicOps::createDouble);
    Codec<IntStream> INT_STREAM = primitive("IntStream", DynamicOps::getIntStream, DynamicOps::createIntList);

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        // The returned codec keeps Object's default toString, unlike DataFixerUpper, whose
        // Codec.of names the codec after its encoder and decoder.
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }
        };
    }

    /** A codec of a value that the format holds directly; read and write see the ops untyped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <A> Codec<A> primitive(String name, BiFunction<DynamicOps<Object>, Object, DataResult<A>> read,
                                          BiFunction<DynamicOps<Object>, A, Object> write) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return read.apply((DynamicOps) ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // The prefix is ignored and the bare written value is returned, unlike
                // DataFixerUpper, whose primitive codecs merge the value into the prefix with
                // mergeToPrimitive, so encoding onto a non-empty prefix gives a different result
                // here.
                return DataResult.success((T) write.apply((DynamicOps) ops, input));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <X> DataResult<X> widen(DataResult<? extends X> result) {
        return (DataResult<X>) result;
    }

    private static <N extends Number & Comparable<N>> Function<N, DataResult<N>> range(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " is out of the range [" + min + ", " + max + "]");
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(range(min, max));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(range(min, max));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(range(min, max));
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return element.listOf();
    }

    /** A map with keys of any codec whose values the format can use as map keys. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return dispatchedMap(keyCodec, key -> valueCodec);
    }

    /** A map whose values are read and written with a codec chosen by their key. */
    @SuppressWarnings("unchecked")
    static <K, V> Codec<Map<K, V>> dispatchedMap(Codec<K> keyCodec, Function<K, ? extends Codec<? extends V>> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> result = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    for (Pair<T, T> entry : map.entries().toList()) {
                        Optional<K> key = keyCodec.parse(ops, entry.getFirst()).resultOrPartial(errors::add);
                        Optional<? extends V> value = key.flatMap(k -> valueCodec.apply(k).parse(ops, entry.getSecond()).resultOrPartial(errors::add));
                        if (value.isPresent() && result.putIfAbsent(key.get(), value.get()) != null) errors.add("Duplicate key " + key.get() + " in " + input);
                    }
                    // an entry that fails is left out: the entries that decoded are the partial result
                    Pair<Map<K, V>, T> decoded = Pair.of(ImmutableMap.copyOf(result), input);
                    return errors.isEmpty() ? DataResult.success(decoded) : DataResult.error(() -> String.join("; ", errors), decoded);
                });
            }

            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                RecordBuilder<T> builder = ops.mapBuilder();
                input.forEach((k, v) -> {
                    DataResult<T> key = keyCodec.encodeStart(ops, k);
                    key.result().ifPresentOrElse(
                            t -> builder.add(t, ((Codec<V>) valueCodec.apply(k)).encodeStart(ops, v)),
                            () -> builder.withErrorsFrom(key));
                });
                return builder.build(prefix);
            }
        };
    }

    /** Decodes with the first codec, else with the second; encodes each side with its own codec. */
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<F, T>> left = first.decode(ops, input);
                if (left.isSuccess()) return left.map(p -> Pair.of(Either.left(p.getFirst()), p.getSecond()));
                DataResult<Pair<S, T>> right = second.decode(ops, input);
                if (right.isSuccess()) return right.map(p -> Pair.of(Either.right(p.getFirst()), p.getSecond()));
                // When both sides fail, their messages are joined and any partial result from
                // either side is dropped. DataFixerUpper's either codec words its error
                // differently and does not drop partial results this way.
                return DataResult.error(() -> "Neither alternative decodes: " + left.error().get().message()
                        + "; " + right.error().get().message());
            }

            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(l -> first.encode(l, ops, prefix), r -> second.encode(r, ops, prefix));
            }

            @Override
            public String toString() {
                return "Either[" + first + " | " + second + "]";
            }
        };
    }

    static <F, S> MapCodec<Either<F, S>> mapEither(MapCodec<F> first, MapCodec<S> second) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.concat(first.keys(ops), second.keys(ops)).distinct();
            }

            @Override
            public <T> DataResult<Either<F, S>> decode(DynamicOps<T> ops, MapLike<T> input) {
                DataResult<F> left = first.decode(ops, input);
                if (left.isSuccess()) return left.map(Either::left);
                DataResult<S> right = second.decode(ops, input);
                if (right.isSuccess()) return right.map(Either::right);
                return DataResult.error(() -> "Neither alternative decodes: " + left.error().get().message()
                        + "; " + right.error().get().message());
            }

            @Override
            public <T> RecordBuilder<T> encode(Either<F, S> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.map(l -> first.encode(l, ops, prefix), r -> second.encode(r, ops, prefix));
            }
        };
    }

    /** Encodes with the primary codec; decodes with it, else with the alternative. */
    static <T> Codec<T> withAlternative(Codec<T> primary, Codec<? extends T> alternative) {
        return withAlternative(primary, alternative, value -> value);
    }

    static <T, U> Codec<T> withAlternative(Codec<T> primary, Codec<U> alternative, Function<? super U, ? extends T> converter) {
        return either(primary, alternative).xmap(e -> e.map(Function.identity(), converter), Either::left);
    }

    /** A codec made on first use, for codecs that refer to themselves through static fields. */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private volatile Codec<A> codec;

            private Codec<A> codec() {
                // Kept only once the supplier gives a codec, so a use during class initialisation
                // does not fix a null.
                if (codec == null) codec = Objects.requireNonNull(supplier.get(), "lazily initialized codec");
                return codec;
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return codec().decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return codec().encode(input, ops, prefix);
            }
        };
    }

    /** A codec that the function builds from the codec itself, for nested values of the same type. */
    static <A> Codec<A> recursive(String name, Function<Codec<A>, Codec<A>> wrapped) {
        return new Codec<>() {
            private final Supplier<Codec<A>> codec = Suppliers.memoize(() -> wrapped.apply(this));

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return codec.get().decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return codec.get().encode(input, ops, prefix);
            }

            @Override
            public String toString() {
                return "Recursive[" + name + "]";
            }
        };
    }

    /** The value under the key of a map; decoding fails when the key is missing. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name + " in " + input) : self.parse(ops, value);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, self.encodeStart(ops, input));
            }

            @Override
            public String toString() {
                return name + ": " + self;
            }
        };
    }

    /** Empty when the key is missing; a present value that does not decode is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(name));
            }

            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                return value == null ? DataResult.success(Optional.empty()) : self.parse(ops, value).map(Optional::of);
            }

            @Override
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, self.encodeStart(ops, input.get())) : prefix;
            }

            @Override
            public String toString() {
                return name + "?: " + self;
            }
        };
    }

    /** The default when the key is missing; a value equal to the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(
                value -> value.orElse(defaultValue),
                value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }

    default Codec<List<A>> listOf() {
        return listOf(0, Integer.MAX_VALUE);
    }

    /** A list of this codec's values; decoding stops at the first element that fails. */
    default Codec<List<A>> listOf(int minSize, int maxSize) {
        Codec<A> self = this;
        return new Codec<>() {
            private <X> DataResult<X> size(int size, Supplier<DataResult<X>> then) {
                return size >= minSize && size <= maxSize ? then.get()
                        : DataResult.error(() -> "List has " + size + " elements, expected " + minSize + " to " + maxSize);
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<T> items = stream.toList();
                    return size(items.size(), () -> {
                        ImmutableList.Builder<A> result = ImmutableList.builder();
                        for (T item : items) {
                            DataResult<A> element = self.parse(ops, item);
                            // Decoding stops at the first failing element and gives no partial
                            // result, unlike DataFixerUpper's list codec, which keeps the elements
                            // that did decode as a partial result alongside the errors.
                            if (element.error().isPresent()) return DataResult.error(element.error().get().messageSupplier());
                            result.add(element.getOrThrow());
                        }
                        return DataResult.success(Pair.of(result.build(), ops.empty()));
                    });
                });
            }

            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                return size(input.size(), () -> {
                    List<T> items = new ArrayList<>();
                    for (A element : input) {
                        DataResult<T> item = self.encodeStart(ops, element);
                        // The first element that fails to encode ends encoding with that element's
                        // result alone. DataFixerUpper instead adds every element to a list
                        // builder and collects all the errors there.
                        if (item.error().isPresent()) return item;
                        items.add(item.getOrThrow());
                    }
                    return ops.mergeToList(prefix, items);
                });
            }

            @Override
            public String toString() {
                return "List[" + self + "]";
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> Codec.<S>widen(to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return Codec.<A>widen(from.apply(input)).flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public String toString() {
                // The mapped codec reports the wrapped codec's name unchanged, whereas
                // DataFixerUpper appends a marker such as [xmapped] or [flatXmapped] to it.
                return self.toString();
            }
        };
    }

    /** Checks each value when decoding and when encoding. */
    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    /** A map of the "type" key, decoded with this codec, and the fields of the codec that the type names. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatchMap(typeKey, type, codec).codec();
    }

    default <E> MapCodec<E> dispatchMap(String typeKey, Function<? super E, ? extends A> type,
                                        Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return MapCodec.dispatch(this, typeKey, e -> DataResult.success(type.apply(e)), a -> DataResult.success(codec.apply(a)));
    }

    default <E> Codec<E> partialDispatch(String typeKey, Function<? super E, ? extends DataResult<? extends A>> type,
                                         Function<? super A, ? extends DataResult<? extends MapCodec<? extends E>>> codec) {
        return MapCodec.dispatch(this, typeKey, type, codec).codec();
    }
}
