// Stand-in for Minecraft (not served from Maven Central): stream codecs of the basic wire types, and adapters (optional, list, id mapper, from a Codec).
package net.minecraft.network.codec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    /**
     * This stub reads a tag of any size, while Minecraft's TAG caps a read tag's size with an NBT
     * accounter.
     */
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of(
            (buf, tag) -> {
                try {
                    NbtIo.writeAnyTag(tag, (java.io.DataOutput) new ByteBufOutputStream(buf));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            },
            buf -> {
                try {
                    return NbtIo.readAnyTag(new ByteBufInputStream(buf));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, text) -> FriendlyByteBuf.writeUtf(buf, text, maxLength), buf -> FriendlyByteBuf.readUtf(buf, maxLength));
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of((buf, list) -> {
            // A list over maxSize throws IllegalArgumentException here on write and on read, where
            // Minecraft throws its encoder or decoder exception.
            if (list.size() > maxSize) throw new IllegalArgumentException("List too big: " + list.size() + " > " + maxSize);
            FriendlyByteBuf.writeVarInt(buf, list.size());
            for (V v : list) codec.encode(buf, v);
        }, buf -> {
            int size = FriendlyByteBuf.readVarInt(buf);
            if (size > maxSize || size < 0) throw new IllegalArgumentException("List size " + size + " is out of range 0.." + maxSize);
            List<V> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) list.add(codec.decode(buf));
            return list;
        });
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((buf, value) -> FriendlyByteBuf.writeVarInt(buf, toId.applyAsInt(value)), buf -> byId.apply(FriendlyByteBuf.readVarInt(buf)));
    }

    /** A value written as the NBT its codec gives (with the registries, when the buffer carries them). */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        // Unlike this stub, Minecraft's fromCodec ignores the buffer's registries (only
        // fromCodecWithRegistries uses them) and fails with its encoder or decoder exception, not
        // IllegalStateException.
        return StreamCodec.of(
                (buf, value) -> TAG.encode(buf, codec.encodeStart(ops(buf), value).getOrThrow(IllegalStateException::new)),
                buf -> codec.parse(ops(buf), TAG.decode(buf)).getOrThrow(IllegalStateException::new));
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return fromCodec(codec).cast();
    }

    private static DynamicOps<Tag> ops(ByteBuf buf) {
        return buf instanceof RegistryFriendlyByteBuf r ? r.registryAccess().createSerializationContext(NbtOps.INSTANCE) : NbtOps.INSTANCE;
    }
}
