package de.seltavel.wover.item.api.classify;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import de.seltavel.wunderlib.core.api.ModCore;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * One piece of data a {@link ItemKind Kind} declares, carrying its typed {@link Class} and its {@link #codec()}.
 *
 * <p>Identity is the {@link #id}: two inputs with the same id are the same input.
 */
public final class ItemInput<V> {

    public final Identifier id;

    public final Class<V> type;
    public final Optional<V> defaultValue;
    private final Codec<V> codec;
    private final boolean required;

    @SuppressWarnings("unchecked")
    private ItemInput(Identifier id, Class<V> type, Codec<? extends V> codec, Optional<V> defaultValue, boolean required) {
        this.id = id;
        this.type = type;
        this.codec = (Codec<V>) codec;
        this.defaultValue = defaultValue;
        this.required = required;
    }

    /** An input every item of a kind must supply; it has no default. */
    public static <V> ItemInput<V> required(ModCore modCore, String path, Class<V> type, Codec<? extends V> codec) {
        return new ItemInput<>(modCore.id(path), type, codec, Optional.empty(), true);
    }

    /** An optional input with the given {@code defaultValue}. */
    public static <V> ItemInput<V> optional(ModCore modCore, String path, Class<V> type, Codec<? extends V> codec, V defaultValue) {
        return new ItemInput<>(modCore.id(path), type, codec, Optional.of(defaultValue), false);
    }

    /** An optional input without a default. */
    public static <V> ItemInput<V> optional(ModCore modCore, String path, Class<V> type, Codec<? extends V> codec) {
        return new ItemInput<>(modCore.id(path), type, codec, Optional.empty(), false);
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

    /** Two inputs with the same {@link #id} are the same input. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ItemInput<?> other && this.id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return "ItemInput[" + this.id + "]";
    }
}
