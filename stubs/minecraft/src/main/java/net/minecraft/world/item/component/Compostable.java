// Stand-in for Minecraft (not served from Maven Central): the chance of an item to raise a composter's level.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

public record Compostable(float chance) {
    public static final Codec<Compostable> CODEC = Codec.floatRange(0, 1).fieldOf("chance").xmap(Compostable::new, Compostable::chance).codec();
}
