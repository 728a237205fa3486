/*
 * Sets up rendering for registered fluids on the client. apply first registers a tinter under
 * WATER_TINTER and then hands register to FluidRegistration.bindTo as a callback. For each fluid
 * passed to register, it builds one unbaked fluid model from the fluid's settings and its block's
 * tint source. It registers that model for both the source fluid and its flowing form.
 */
package de.seltavel.wover.block.impl.client.fluid;

import de.seltavel.wover.block.api.fluid.FluidSettings;
import de.seltavel.wover.block.api.fluid.WoverFluid;
import de.seltavel.wover.block.impl.client.render.ClassifiedBlockTints;
import de.seltavel.wover.block.impl.fluid.FluidRegistration;
import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderingRegistry;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;

/**
 * Renders registered fluids on the client.
 * <p>
 * Both the source and flowing fluids of a {@link WoverFluid.Source} render from one shared model.
 */
@Environment(EnvType.CLIENT)
public final class ClientFluids {
    /**
     * Id of the tinter that applies the vanilla water tint.
     */
    public static final Identifier WATER_TINTER = LibWoverSets.C.id("water");

    private ClientFluids() {
    }

    /**
     * Make the registered fluids render.
     */
    public static void apply() {
        // The lambda ignores the block it receives, so every block using this tinter gets the same
        // vanilla water tint source.
        ClassifiedBlockTints.registerTinter(
            WATER_TINTER,
            block -> BlockTintSources.water()
        );

        FluidRegistration.bindTo(ClientFluids::register);
    }

    private static void register(WoverFluid.Source fluid) {
        // Texture locations are derived from the fluid id, so a fluid without an id fails here
        // with the given message.
        Identifier id = Objects.requireNonNull(fluid.id(), "the fluid is not registered");
        FluidSettings settings = fluid.settings();

        // A fluid with no block gets a null tint, which goes into the model unchanged.
        BlockTintSource tint = fluid.block() == null
            ? null
            : ClassifiedBlockTints.sourceFor(fluid.block());

        // The translucent flag is applied to the still, flow and overlay materials alike. A
        // missing overlay is passed as null.
        FluidRenderingRegistry.register(
            fluid,
            fluid.getFlowing(),
            new FluidModel.Unbaked(
                new Material(settings.stillTexture(id), settings.translucent()),
                new Material(settings.flowTexture(id), settings.translucent()),
                settings.overlay().map(t -> new Material(t, settings.translucent())).orElse(null),
                tint
            )
        );
    }
}
