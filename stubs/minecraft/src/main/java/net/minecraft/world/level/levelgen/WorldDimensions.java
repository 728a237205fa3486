// Stand-in for Minecraft (not served from Maven Central): the dimensions of a world, each with its generator, as a preset gives them
// to a new world and the world's level.dat keeps them ({"dimensions": {"minecraft:overworld": {"generator": ...}, ...}}).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    public static final Codec<WorldDimensions> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(ResourceKey.codec(Registries.LEVEL_STEM), LevelStem.CODEC).fieldOf("dimensions").forGetter(WorldDimensions::dimensions)
    ).apply(i, WorldDimensions::new));
}
