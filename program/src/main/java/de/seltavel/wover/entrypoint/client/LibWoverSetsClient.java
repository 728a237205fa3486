/*
 * Sets up client-only rendering on client start: boat and fluid renderers, the ball entity
 * renderer and the disco lamp editor hook.
 */
package de.seltavel.wover.entrypoint.client;

import de.seltavel.wover.block.api.redstone.DiscoLampBlock;
import de.seltavel.wover.block.impl.client.fluid.ClientFluids;
import de.seltavel.wover.block.impl.client.redstone.DiscoFrameScreen;
import de.seltavel.wover.item.impl.ball.BallEntities;
import de.seltavel.wover.item.impl.client.render.BallRenderer;
import de.seltavel.wover.item.impl.client.render.ClientBoatRenderers;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

@Environment(EnvType.CLIENT)
public class LibWoverSetsClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Renderer setup is kept here because it depends on client-only classes.
        ClientBoatRenderers.apply();
        ClientFluids.apply();
        // Uses BallEntities.BALL from the common entrypoint, which Fabric runs before client
        // entrypoints.
        EntityRendererRegistry.register(BallEntities.BALL, BallRenderer::new);
        // Fills the block's static editor hook, so common block code opens this screen without
        // importing client classes.
        DiscoLampBlock.openEditor = DiscoFrameScreen::open;
    }
}
