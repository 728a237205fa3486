package de.seltavel.wover.block.api.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import de.seltavel.wunderlib.core.api.ModCore;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * One piece of data a {@link Kind} declares, carrying its typed {@link Class} and its {@link #codec()}; the block
 * twin of {@link de.seltavel.wover.item.api.classify.ItemInput}.
 *
 * <p>Identity is the {@link #id}: two inputs with the same id are the same input.
 */
public final class InputKey<V> {
    public final Identifier id;
    public final Class<V> type;
    public final Optional<V> defaultValue;
    private final Codec<V> codec;
    private final boolean required;

    @SuppressWarnings("unchecked")
    private InputKey(Identifier id, Class<V> type, Codec<? extends V> codec, Optional<V> defaultValue, boolean required) {
        this.id = id;
        this.type = type;
        this.codec = (Codec<V>) codec;
        this.defaultValue = defaultValue;
        this.required = required;
    }

    /** An input every block of a kind must supply; it has no default. */
    public static <V> InputKey<V> required(ModCore modCore, String path, Class<V> type, Codec<? extends V> codec) {
        return new InputKey<>(modCore.id(path), type, codec, Optional.empty(), true);
    }

    /** An optional input with the given {@code defaultValue}. */
    public static <V> InputKey<V> optional(ModCore modCore, String path, Class<V> type, Codec<? extends V> codec, V defaultValue) {
        return new InputKey<>(modCore.id(path), type, codec, Optional.of(defaultValue), false);
    }

    public Codec<V> codec() {
        return this.codec;
    }

    @SuppressWarnings("unchecked")
    public <T> DataResult<T> encodeValue(DynamicOps<T> ops, Object value) {
        return ((Codec<Object>) (Codec<?>) this.codec).encodeStart(ops, value);
    }

    public <T> DataResult<V> decodeValue(DynamicOps<T> ops, T input) {
        return this.codec.parse(ops, input);
    }

    public boolean isRequired() {
        return this.required;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InputKey<?> other && this.id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return "InputKey[" + this.id + "]";
    }
}
