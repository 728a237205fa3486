// Stand-in for Minecraft (not served from Maven Central): a biome, by its key and tags; the stand-in keeps no climate or generation settings.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.util.StringRepresentable;

public final class Biome {
    public static final Codec<Biome> DIRECT_CODEC = MapCodec.unit(Biome::new).codec();

    /** What falls from the sky in a biome. */
    public enum Precipitation implements StringRepresentable {
        NONE("none"),
        RAIN("rain"),
        SNOW("snow");

        private final String name;

        Precipitation(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
