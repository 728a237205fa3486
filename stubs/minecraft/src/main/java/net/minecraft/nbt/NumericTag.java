// Stand-in for Minecraft (not served from Maven Central): the numeric NBT values (byte, short, int, long, float, double).
package net.minecraft.nbt;

import java.util.Optional;

public sealed interface NumericTag extends Tag permits ByteTag, ShortTag, IntTag, LongTag, FloatTag, DoubleTag {
    Number box();

    @Override
    default Tag copy() {
        return this;
    }

    @Override
    default Optional<Number> asNumber() {
        return Optional.of(box());
    }

    /** The tag that keeps a number's own type. */
    static NumericTag of(Number n) {
        return switch (n) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            default -> DoubleTag.valueOf(n.doubleValue());
        };
    }
}
