package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import de.seltavel.wover.block.impl.classify.IdRegistry;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The typed, registered key under which values of one meaning live. Every key registers itself on construction.
 */
public class ValueKey<V> {
    /**
     * Keyed by id; every constructed key, set keys included, ends up here.
     */
    private static final IdRegistry<ValueKey<?>> REGISTRY = new IdRegistry<>("value key", k -> k.id);

    public final Identifier id;
    public final Class<V> type;

    private final Codec<V> codec;
    private final Function<Block, V> fromBlock;
    private final Function<V, String> describer;

    ValueKey(
            Identifier id, Class<V> type, Codec<V> codec, @Nullable Function<Block, V> fromBlock,
            Function<V, String> describer
    ) {
        this.id = id;
        this.type = type;
        this.codec = codec;
        this.fromBlock = fromBlock;
        this.describer = describer;
        // This runs before a subclass constructor finishes, so a SetKey is registered before its
        // elementType is assigned.
        REGISTRY.register(this);
    }

    public static Optional<ValueKey<?>> get(Identifier id) {
        return REGISTRY.get(id);
    }

    public static Collection<ValueKey<?>> all() {
        return REGISTRY.all();
    }

    /** A scalar value that is not read off blocks and is described with {@link String#valueOf}. */
    public static <V> ValueKey<V> scalar(ModCore core, String path, Class<V> type, Codec<V> codec) {
        // Passes a null reader, so fromBlock(Block) is always empty for keys made here.
        return new ValueKey<>(core.id(path), type, codec, null, String::valueOf);
    }

    /**
     * A scalar value. {@code fromBlock} reads the value off a block (null for a value that cannot be read that
     * way); {@code describer} renders a value as text.
     */
    public static <V> ValueKey<V> scalar(
            ModCore core, String path, Class<V> type, Codec<V> codec,
            @Nullable Function<Block, V> fromBlock, Function<V, String> describer
    ) {
        return new ValueKey<>(core.id(path), type, codec, fromBlock, describer);
    }

    /**
     * A set value of elements of {@code type}, encoded with {@code codec} per element.
     */
    @SuppressWarnings("unchecked")
    public static <E> SetKey<E> set(ModCore core, String path, Class<? super E> type, Codec<E> codec) {
        // A set key has no block reader, so it is never read off a block.
        return new SetKey<>(core.id(path), (Class<E>) type, codec);
    }

    public Codec<V> codec() {
        return codec;
    }

    /**
     * Encodes {@code value} with this key's codec; unchecked, the caller passes a value of this key's type.
     */
    public <T> DataResult<T> encodeValue(DynamicOps<T> ops, Object value) {
        // Because of erasure the cast checks nothing. A value of the wrong type fails only inside
        // the codec, as a ClassCastException.
        return codec.encodeStart(ops, (V) value);
    }

    public <T> DataResult<V> decodeValue(DynamicOps<T> ops, T input) {
        // Parse failures come back in the DataResult; they are not thrown.
        return codec.parse(ops, input);
    }

    /** Whether this key is a {@link SetKey}. Overridden there; always false here. */
    public boolean isSet() {
        return false;
    }

    /**
     * Reads the value off a block, if this key knows how.
     */
    public Optional<V> fromBlock(Block block) {
        // Optional.of rejects null, so a reader that returns null throws here.
        return fromBlock == null ? Optional.empty() : Optional.of(fromBlock.apply(block));
    }

    /** Renders a value as text. Unchecked: the key pairs its own describer with its own values. */
    public String describe(Object value) {
        // Unchecked for the same reason; a value of the wrong type fails inside the describer.
        return describer.apply((V) value);
    }

    @Override
    public String toString() {
        return "ValueKey[" + id + "]";
    }

    /** A key whose value is a set of the element type. */
    public static final class SetKey<E> extends ValueKey<Set<E>> {
        public final Class<E> elementType;

        private SetKey(Identifier id, Class<E> elementType, Codec<E> elementCodec) {
            // Set.class is a raw Class, so the double cast is needed to type it as Class<Set<E>>.
            // It checks nothing at runtime.
            super(
                    id,
                    (Class<Set<E>>) (Class<?>) Set.class,
                    elementCodec
                            .listOf()
                            .xmap(l -> new LinkedHashSet<>(l), s -> List.copyOf(s)),
                    null,
                    // Sorted, so the description does not depend on insertion order.
                    SetKey::describeSorted
            );
            this.elementType = elementType;
        }

        private static String describeSorted(Set<?> set) {
            // Elements are sorted by their string form. For example, {b, a} describes as "[a, b]".
            return set.stream()
                    .map(String::valueOf)
                    .sorted()
                    .collect(Collectors.joining(", ", "[", "]"));
        }

        @Override
        public boolean isSet() {
            return true;
        }
    }
}
