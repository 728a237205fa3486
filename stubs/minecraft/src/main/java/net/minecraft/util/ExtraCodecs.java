// Stand-in for Minecraft (not served from Maven Central): common validated codecs (number ranges, non-empty strings, RGB colours, compact lists).
package net.minecraft.util;

import java.util.List;
import java.util.Locale;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class ExtraCodecs {
    /** Any value, as JSON. */
    public static final Codec<com.google.gson.JsonElement> JSON = new Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<com.google.gson.JsonElement, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(
                    ops.convertTo(com.mojang.serialization.JsonOps.INSTANCE, input), ops.empty()));
        }

        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(com.google.gson.JsonElement input,
                                                                  com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return com.mojang.serialization.DataResult.success(com.mojang.serialization.JsonOps.INSTANCE.convertTo(ops, input));
        }
    };
    public static final Codec<Integer> NON_NEGATIVE_INT = intRangeWithMessage(0, Integer.MAX_VALUE, "Value must be non-negative");
    public static final Codec<Integer> POSITIVE_INT = intRangeWithMessage(1, Integer.MAX_VALUE, "Value must be positive");
    public static final Codec<Float> NON_NEGATIVE_FLOAT = Codec.FLOAT.validate(
            f -> f >= 0 ? DataResult.success(f) : DataResult.error(() -> "Value must be non-negative: " + f));
    public static final Codec<String> NON_EMPTY_STRING = Codec.STRING.validate(
            s -> s.isEmpty() ? DataResult.error(() -> "Expected non-empty string") : DataResult.success(s));
    /** An RGB colour written as "#RRGGBB". */
    public static final Codec<Integer> STRING_RGB_COLOR = Codec.STRING.comapFlatMap(ExtraCodecs::parseRgb,
            rgb -> String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF));

    private ExtraCodecs() {
    }

    public static Codec<Integer> intRange(int min, int max) {
        return intRangeWithMessage(min, max, "Value must be within range [" + min + ";" + max + "]");
    }

    private static Codec<Integer> intRangeWithMessage(int min, int max, String message) {
        return Codec.INT.validate(i -> i >= min && i <= max ? DataResult.success(i) : DataResult.error(() -> message + ": " + i));
    }

    /** A list that is written as its single element when it has one. */
    public static <T> Codec<List<T>> compactListCodec(Codec<T> element) {
        return Codec.either(element.listOf(), element).xmap(
                either -> either.map(list -> list, List::of),
                list -> list.size() == 1 ? Either.right(list.getFirst()) : Either.left(list));
    }

    private static DataResult<Integer> parseRgb(String text) {
        if (text.length() != 7 || text.charAt(0) != '#') return DataResult.error(() -> "Not a color code: " + text);
        try {
            return DataResult.success(Integer.parseInt(text.substring(1), 16));
        } catch (NumberFormatException e) {
            return DataResult.error(() -> "Not a color code: " + text);
        }
    }
}
