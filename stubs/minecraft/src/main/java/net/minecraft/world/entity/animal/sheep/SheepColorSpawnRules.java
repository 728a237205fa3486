// Stand-in for Minecraft (not served from Maven Central): the wool colour a sheep spawns with in a biome: mostly white, sometimes black, gray, light gray or brown, rarely pink.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.biome.Biome;

public final class SheepColorSpawnRules {
    private SheepColorSpawnRules() {
    }

    public static DyeColor getSheepColor(Holder<Biome> biome, RandomSource random) {
        int roll = random.nextInt(100);
        if (roll < 5) return DyeColor.BLACK;
        if (roll < 10) return DyeColor.GRAY;
        if (roll < 15) return DyeColor.LIGHT_GRAY;
        if (roll < 18) return DyeColor.BROWN;
        return random.nextInt(500) == 0 ? DyeColor.PINK : DyeColor.WHITE;
    }
}
