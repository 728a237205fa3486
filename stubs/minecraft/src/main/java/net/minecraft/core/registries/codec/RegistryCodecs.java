// Stand-in for Minecraft (not served from Maven Central): the codec of a holder set: "#tag", one id, or a list of ids (needs RegistryOps).
package net.minecraft.core.registries.codec;

import java.util.ArrayList;
import java.util.List;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    public static <E> Codec<HolderSet<E>> holderSet(ResourceKey<? extends Registry<E>> registry) {
        Codec<Either<TagKey<E>, List<Identifier>>> raw = Codec.either(TagKey.hashedCodec(registry), ExtraCodecs.compactListCodec(Identifier.CODEC));
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                return raw.decode(ops, input).flatMap(pair -> RegistryOps.<T, E>getter(ops, registry)
                        .flatMap(getter -> resolve(getter, registry, pair.getFirst()))
                        .map(set -> Pair.of(set, pair.getSecond())));
            }

            @Override
            public <T> DataResult<T> encode(HolderSet<E> set, DynamicOps<T> ops, T prefix) {
                if (set.unwrapKey().isPresent()) return raw.encode(Either.left(set.unwrapKey().get()), ops, prefix);
                List<Identifier> ids = new ArrayList<>();
                for (Holder<E> holder : set) {
                    if (holder.unwrapKey().isEmpty()) return DataResult.error(() -> "Can't encode a direct holder in a holder set of " + registry.identifier());
                    ids.add(holder.unwrapKey().get().identifier());
                }
                return raw.encode(Either.right(ids), ops, prefix);
            }
        };
    }

    private static <E> DataResult<HolderSet<E>> resolve(HolderGetter<E> getter, ResourceKey<? extends Registry<E>> registry, Either<TagKey<E>, List<Identifier>> raw) {
        if (raw.left().isPresent()) return DataResult.success(getter.getOrThrow(raw.left().get()));
        List<Holder<E>> holders = new ArrayList<>();
        for (Identifier id : raw.right().orElseThrow()) {
            var holder = getter.get(ResourceKey.create(registry, id));
            if (holder.isEmpty()) return DataResult.error(() -> "Missing element " + id + " in " + registry.identifier());
            holders.add(holder.get());
        }
        return DataResult.success(HolderSet.direct(holders));
    }
}
