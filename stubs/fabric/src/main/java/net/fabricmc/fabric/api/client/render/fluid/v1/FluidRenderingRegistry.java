// Stand-in for the Fabric API (not served from Maven Central): the model each fluid is drawn with, kept for the stand-in client
// (net.minecraft.standin.ClientHooks.FLUID_MODELS), which draws nothing.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.standin.ClientHooks;
import net.minecraft.world.level.material.Fluid;

public final class FluidRenderingRegistry {
    private FluidRenderingRegistry() {
    }

    public static void register(Fluid still, Fluid flowing, FluidModel.Unbaked model) {
        ClientHooks.FLUID_MODELS.put(still, model);
        ClientHooks.FLUID_MODELS.put(flowing, model);
    }
}
