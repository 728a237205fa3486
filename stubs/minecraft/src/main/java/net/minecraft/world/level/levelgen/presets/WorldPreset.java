// Stand-in for Minecraft (not served from Maven Central): a world type: the generator of each dimension, by dimension id
// ({"dimensions": {"minecraft:overworld": {"generator": ...}, ...}}).
package net.minecraft.world.level.levelgen.presets;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldPreset(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    public static final Codec<WorldPreset> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(ResourceKey.codec(Registries.LEVEL_STEM), LevelStem.CODEC).fieldOf("dimensions").forGetter(WorldPreset::dimensions)
    ).apply(i, WorldPreset::new));

    public net.minecraft.world.level.levelgen.WorldDimensions createWorldDimensions() {
        return new net.minecraft.world.level.levelgen.WorldDimensions(dimensions);
    }
}
