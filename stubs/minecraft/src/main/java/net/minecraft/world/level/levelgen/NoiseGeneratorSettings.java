// Stand-in for Minecraft (not served from Maven Central): the settings of a noise generator.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, NoiseRouter noiseRouter) {
}
