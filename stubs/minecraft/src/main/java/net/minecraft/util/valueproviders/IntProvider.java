// Stand-in for Minecraft (not served from Maven Central): an int drawn from a distribution (constant, uniform).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public interface IntProvider {
    int sample(RandomSource random);

    int getMinValue();

    int getMaxValue();
}
