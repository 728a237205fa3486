// Stand-in for Minecraft (not served from Maven Central): the name of a model layer: a model and which of its layers.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public record ModelLayerLocation(Identifier model, String layer) {
}
