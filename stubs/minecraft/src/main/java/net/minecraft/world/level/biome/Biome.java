// Stand-in for Minecraft (not served from Maven Central): a biome, as a plain value; the stand-in has no climate or generation. Of a
// biome file it reads the features the biome generates ({"features": [[<placed feature>, ...], ...]}, one list per step).
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.resources.RegistryFileCodec;

public class Biome {
    public static final Codec<Biome> DIRECT_CODEC = BiomeGenerationSettings.CODEC.xmap(Biome::new, Biome::getGenerationSettings).codec();
    public static final Codec<Holder<Biome>> CODEC = Codec.lazyInitialized(() -> RegistryFileCodec.create(Registries.BIOME, DIRECT_CODEC));
    public static final Codec<HolderSet<Biome>> LIST_CODEC = Codec.lazyInitialized(() -> RegistryCodecs.holderSet(Registries.BIOME));

    private final BiomeGenerationSettings generationSettings;

    public Biome() {
        this(BiomeGenerationSettings.EMPTY);
    }

    public Biome(BiomeGenerationSettings generationSettings) {
        this.generationSettings = generationSettings;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    /** What falls from the sky in a biome. */
    public enum Precipitation implements net.minecraft.util.StringRepresentable {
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
