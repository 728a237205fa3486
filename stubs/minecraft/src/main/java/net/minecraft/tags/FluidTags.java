// Stand-in for Minecraft (not served from Maven Central): the vanilla fluid tags the code names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> LAVA = create("lava");
    public static final TagKey<Fluid> SUPPORTS_LILY_PAD = create("supports_lily_pad");
    public static final TagKey<Fluid> WATER = create("water");

    private FluidTags() {
    }

    private static TagKey<Fluid> create(String path) {
        return TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace(path));
    }
}
