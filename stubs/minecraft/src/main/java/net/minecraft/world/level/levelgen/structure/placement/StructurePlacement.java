// Stand-in for Minecraft (not served from Maven Central): where the structures of a set may start; only the spread placement is read.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public abstract class StructurePlacement {
    /** {"type": "minecraft:random_spread", ...}; other placement types are refused. */
    public static final Codec<StructurePlacement> CODEC = Codec.STRING.comapFlatMap(
            t -> t.equals("minecraft:random_spread") || t.equals("random_spread") ? DataResult.success(t)
                    : DataResult.error(() -> "Unknown structure placement type: " + t), t -> "minecraft:random_spread")
            .dispatch("type", p -> "minecraft:random_spread", t -> RandomSpreadStructurePlacement.CODEC);

    protected final int salt;

    protected StructurePlacement(int salt) {
        this.salt = salt;
    }

    public int salt() {
        return salt;
    }
}
