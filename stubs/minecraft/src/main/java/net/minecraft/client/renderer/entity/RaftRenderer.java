// Stand-in for Minecraft (not served from Maven Central): draws a raft with the model of its layer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;

public class RaftRenderer extends BoatRenderer {
    public RaftRenderer(EntityRendererProvider.Context context, ModelLayerLocation layer) {
        super(context, layer);
    }
}
