// Stand-in for Minecraft (not served from Maven Central): codecs of int providers: a bare int, or {"type": "constant"|"uniform", …}.
package net.minecraft.util.valueproviders;

import java.util.Map;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class IntProviders {
    private static final MapCodec<ConstantInt> CONSTANT = Codec.INT.fieldOf("value").xmap(ConstantInt::of, ConstantInt::value);
    private static final MapCodec<UniformInt> UNIFORM = RecordCodecBuilder.<UniformInt>mapCodec(i -> i.group(
            Codec.INT.fieldOf("min_inclusive").forGetter(UniformInt::minInclusive),
            Codec.INT.fieldOf("max_inclusive").forGetter(UniformInt::maxInclusive)
    ).apply(i, UniformInt::new)).validate(u -> u.maxInclusive() < u.minInclusive()
            ? DataResult.error(() -> "Max must be at least min, min_inclusive: " + u.minInclusive() + ", max_inclusive: " + u.maxInclusive())
            : DataResult.success(u));
    /**
     * Only the constant and uniform types are known here; the further types in Minecraft's int
     * provider registry fail with the unknown type error.
     */
    private static final Map<String, MapCodec<? extends IntProvider>> TYPES = Map.of("minecraft:constant", CONSTANT, "minecraft:uniform", UNIFORM);
    private static final Codec<IntProvider> TYPED = Codec.STRING.<IntProvider>partialDispatch("type",
            p -> DataResult.success(p instanceof UniformInt ? "minecraft:uniform" : "minecraft:constant"), IntProviders::typeCodec);
    public static final Codec<IntProvider> CODEC = Codec.either(Codec.INT, TYPED).xmap(
            either -> either.map(ConstantInt::of, p -> p),
            p -> p instanceof ConstantInt c ? Either.left(c.value()) : Either.right(p));
    public static final Codec<IntProvider> NON_NEGATIVE_CODEC = codec(0, Integer.MAX_VALUE);

    private IntProviders() {
    }

    /** Providers whose values all lie in [min, max]. */
    public static Codec<IntProvider> codec(int min, int max) {
        return CODEC.validate(p -> p.getMinValue() < min ? DataResult.error(() -> "Value provider too low: " + min + " [" + p.getMinValue() + "-" + p.getMaxValue() + "]")
                : p.getMaxValue() > max ? DataResult.error(() -> "Value provider too high: " + max + " [" + p.getMinValue() + "-" + p.getMaxValue() + "]")
                : DataResult.success(p));
    }

    private static DataResult<MapCodec<? extends IntProvider>> typeCodec(String type) {
        MapCodec<? extends IntProvider> codec = TYPES.get(type.contains(":") ? type : "minecraft:" + type);
        return codec != null ? DataResult.success(codec) : DataResult.error(() -> "Unknown int provider type: " + type);
    }
}
