// Stand-in for Minecraft (not served from Maven Central): the vanilla fluids, registered under their ids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new EmptyFluid());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water",
            new VanillaFluid.Flowing(true, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER, () -> Items.WATER_BUCKET));
    public static final FlowingFluid WATER = register("water",
            new VanillaFluid.Source(true, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER, () -> Items.WATER_BUCKET));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava",
            new VanillaFluid.Flowing(false, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA, () -> Items.LAVA_BUCKET));
    public static final FlowingFluid LAVA = register("lava",
            new VanillaFluid.Source(false, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA, () -> Items.LAVA_BUCKET));

    private Fluids() {
    }

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(id), fluid);
    }
}
