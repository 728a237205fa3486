// Stand-in for Minecraft (not served from Maven Central): codecs of UUIDs (four ints, or the dashed string).
package net.minecraft.core;

import java.util.Arrays;
import java.util.UUID;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(
            stream -> {
                int[] a = stream.limit(5).toArray();
                return a.length == 4 ? DataResult.success(uuidFromIntArray(a)) : DataResult.error(() -> "Input is not a list of 4 ints: " + Arrays.toString(a));
            },
            uuid -> Arrays.stream(uuidToIntArray(uuid)));
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Invalid UUID " + text + ": " + e.getMessage());
        }
    }, UUID::toString);

    private UUIDUtil() {
    }

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }
}
