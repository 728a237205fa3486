// Stand-in for DataFixerUpper (not served from Maven Central): encodes and decodes a value as some
// of the fields of a map, so that several of them make up one record.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public abstract class MapCodec<A> {
    /** The keys this codec reads and writes. */
    public abstract <T> Stream<T> keys(DynamicOps<T> ops);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    /** This codec over a whole map. */
    public Codec<A> codec() {
        return new MapCodecCodec<>(this);
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    @SuppressWarnings("unchecked")
    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                    Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return self.keys(ops);
            }

            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return self.decode(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }

            @Override
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends A> a = from.apply(input);
                return a.isSuccess() ? self.encode(a.getOrThrow(), ops, prefix) : prefix.withErrorsFrom(a);
            }

            @Override
            public String toString() {
                // The mapped codec prints exactly as this one does, while DataFixerUpper's xmap
                // and flatXmap results add an "[xmapped]" or "[flatXmapped]" suffix.
                return self.toString();
            }
        };
    }

    /** Checks each value when decoding and when encoding. */
    public MapCodec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    /** Reads no field and always decodes to the value; writes nothing. */
    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.empty();
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix;
            }

            @Override
            public String toString() {
                return "Unit";
            }
        };
    }

    /** The codec's own map codec, or else the codec applied to the whole map; it must write maps. */
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        if (codec instanceof MapCodecCodec<A> map) return map.codec();
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.empty();
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return codec.parse(ops, ops.createMap(input.entries()));
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<T> encoded = codec.encodeStart(ops, input);
                DataResult<Stream<Pair<T, T>>> entries = encoded.flatMap(ops::getMapValues);
                entries.result().ifPresent(s -> s.forEach(p -> prefix.add(p.getFirst(), p.getSecond())));
                return prefix.withErrorsFrom(entries);
            }
        };
    }

    /** The type key decoded with keyCodec picks the map codec that decodes the rest of the same map. */
    @SuppressWarnings("unchecked")
    static <K, E> MapCodec<E> dispatch(Codec<K> keyCodec, String typeKey,
                                       Function<? super E, ? extends DataResult<? extends K>> type,
                                       Function<? super K, ? extends DataResult<? extends MapCodec<? extends E>>> codec) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.of(ops.createString(typeKey));
            }

            @Override
            public <T> DataResult<E> decode(DynamicOps<T> ops, MapLike<T> input) {
                T key = input.get(typeKey);
                if (key == null) return DataResult.error(() -> "No key " + typeKey + " in " + input);
                return keyCodec.parse(ops, key).flatMap(k -> ((DataResult<MapCodec<E>>) codec.apply(k))
                        .flatMap(c -> c.decode(ops, input)));
            }

            @Override
            public <T> RecordBuilder<T> encode(E input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends K> key = type.apply(input);
                if (key.error().isPresent()) return prefix.withErrorsFrom(key);
                DataResult<MapCodec<E>> elementCodec = (DataResult<MapCodec<E>>) codec.apply(key.getOrThrow());
                if (elementCodec.error().isPresent()) return prefix.withErrorsFrom(elementCodec);
                prefix.add(typeKey, keyCodec.encodeStart(ops, key.getOrThrow()));
                return elementCodec.getOrThrow().encode(input, ops, prefix);
            }

            @Override
            public String toString() {
                return "Dispatch[" + typeKey + ": " + keyCodec + "]";
            }
        };
    }

    /** A map codec used as a codec of whole maps. */
    public record MapCodecCodec<A>(MapCodec<A> codec) implements Codec<A> {
        @Override
        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> codec.decode(ops, map)).map(a -> Pair.of(a, input));
        }

        @Override
        public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
            return codec.encode(input, ops, ops.mapBuilder()).build(prefix);
        }

        @Override
        public String toString() {
            return codec.toString();
        }
    }
}
