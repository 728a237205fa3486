// Stand-in for Minecraft (not served from Maven Central): a holder written as the id of a registry entry, or as the entry itself in place (needs RegistryOps for ids).
package net.minecraft.resources;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

public final class RegistryFileCodec {
    private RegistryFileCodec() {
    }

    /**
     * Unlike the game's codec, which decodes and encodes the value inline when the ops are not
     * RegistryOps, this one then fails on an id and still writes any keyed holder as its id.
     */
    public static <E> Codec<Holder<E>> create(ResourceKey<? extends Registry<E>> registry, Codec<E> elementCodec) {
        Codec<Either<Identifier, E>> raw = Codec.either(Identifier.CODEC, elementCodec);
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
                return raw.decode(ops, input).flatMap(pair -> pair.getFirst().map(
                        id -> RegistryOps.<T, E>getter(ops, registry).flatMap(getter -> getter.get(ResourceKey.create(registry, id))
                                .<DataResult<Holder<E>>>map(DataResult::success)
                                .orElseGet(() -> DataResult.error(() -> "Missing element " + id + " in " + registry.identifier()))),
                        value -> DataResult.success(Holder.direct(value))
                ).map(holder -> Pair.of(holder, pair.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(Holder<E> holder, DynamicOps<T> ops, T prefix) {
                return holder.unwrapKey().isPresent()
                        ? raw.encode(Either.left(holder.unwrapKey().get().identifier()), ops, prefix)
                        : raw.encode(Either.right(holder.value()), ops, prefix);
            }
        };
    }
}
