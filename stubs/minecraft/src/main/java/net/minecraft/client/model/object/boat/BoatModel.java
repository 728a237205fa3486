// Stand-in for Minecraft (not served from Maven Central): the boat models' layers (their part trees are not rebuilt: empty meshes).
package net.minecraft.client.model.object.boat;

import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

public final class BoatModel {
    private BoatModel() {
    }

    public static LayerDefinition createBoatModel() {
        return LayerDefinition.create(new MeshDefinition(), 128, 64);
    }

    public static LayerDefinition createChestBoatModel() {
        return LayerDefinition.create(new MeshDefinition(), 128, 128);
    }
}
