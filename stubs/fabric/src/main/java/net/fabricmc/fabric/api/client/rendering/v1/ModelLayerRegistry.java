// Stand-in for the Fabric API (not served from Maven Central): the definition of each added model layer, kept for the stand-in
// client (net.minecraft.standin.ClientHooks.MODEL_LAYERS).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.standin.ClientHooks;

public final class ModelLayerRegistry {
    private ModelLayerRegistry() {
    }

    public static void registerModelLayer(ModelLayerLocation layer, TexturedLayerDefinitionProvider provider) {
        ClientHooks.MODEL_LAYERS.put(layer, provider::createLayerDefinition);
    }

    @FunctionalInterface
    public interface TexturedLayerDefinitionProvider {
        LayerDefinition createLayerDefinition();
    }
}
