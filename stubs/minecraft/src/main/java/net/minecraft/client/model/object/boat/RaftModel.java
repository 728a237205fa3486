// Stand-in for Minecraft (not served from Maven Central): the raft models' layers (their part trees are not rebuilt: empty meshes).
package net.minecraft.client.model.object.boat;

import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

public final class RaftModel {
    private RaftModel() {
    }

    public static LayerDefinition createRaftModel() {
        return LayerDefinition.create(new MeshDefinition(), 128, 64);
    }

    public static LayerDefinition createChestRaftModel() {
        return LayerDefinition.create(new MeshDefinition(), 128, 128);
    }
}
