/*
 * Turns an NpcModelDefinition into a Minecraft mesh or layer definition. mesh validates the
 * definition first, then adds each declared part recursively through add. For any rig other than
 * humanoid, it also inserts empty, zero-posed placeholder parts so that the humanoid limb names
 * (and, for the frog rig, body and head with a hat) exist in the mesh even when the data omits
 * them. layer wraps that mesh with the model's texture size, while humanoid returns the vanilla
 * humanoid mesh on a 64x64 texture.
 */
package de.seltavel.wover.story.impl.client.model;

import com.mojang.serialization.DataResult;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

import org.jetbrains.annotations.ApiStatus;

/** Builds Minecraft model definitions from data and adds the parts a rig owns. */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class NpcModelBuilder {
    private NpcModelBuilder() {
    }

    public static MeshDefinition mesh(NpcModelDefinition model) {
        // Validation runs before any part is built, so an invalid definition throws an
        // IllegalArgumentException with the validation message instead of yielding a partial mesh.
        DataResult<NpcModelDefinition> validation = NpcModelDefinition.validate(model);
        if (validation.error().isPresent()) {
            throw new IllegalArgumentException(validation.error().get().message());
        }
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (Map.Entry<String, NpcModelDefinition.Part> entry : model.parts().entrySet()) {
            // Only a top-level part named head is flagged to get a hat child.
            add(root, entry.getKey(), entry.getValue(), entry.getKey().equals("head"));
        }
        // Humanoid rigs get no placeholders here. Every other rig gets an empty, zero-posed part
        // for each humanoid limb the data does not declare.
        if (model.animation().rig() != NpcModelDefinition.Animation.Rig.HUMANOID) {
            for (String limb : NpcModelDefinition.HUMANOID_LIMBS) {
                if (!model.parts().containsKey(limb)) {
                    root.addOrReplaceChild(limb, CubeListBuilder.create(), PartPose.ZERO);
                }
            }
            // The frog rig also needs body and head. A placeholder head gets its own empty hat,
            // matching what add guarantees for a declared head.
            if (model.animation().rig() == NpcModelDefinition.Animation.Rig.FROG) {
                for (String part : List.of("body", "head")) {
                    if (!model.parts().containsKey(part)) {
                        PartDefinition empty = root.addOrReplaceChild(part, CubeListBuilder.create(), PartPose.ZERO);
                        if (part.equals("head")) {
                            empty.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
                        }
                    }
                }
            }
        }
        return mesh;
    }

    public static LayerDefinition layer(NpcModelDefinition model) {
        // The texture size comes from the definition, so cube UV offsets are read against that
        // width and height.
        return LayerDefinition.create(mesh(model), model.textureWidth(), model.textureHeight());
    }

    /**
     * Vanilla humanoid geometry on a 64x64 texture.
     */
    public static LayerDefinition humanoid() {
        return LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64);
    }

    /**
     * needsHat is true only for the top-level head. Recursion passes false, so nested parts named
     * head get no hat.
     */
    private static void add(PartDefinition parent, String name, NpcModelDefinition.Part part, boolean needsHat) {
        CubeListBuilder cubes = CubeListBuilder.create();
        for (NpcModelDefinition.Cube cube : part.cubes()) {
            // Texture offset and mirror are set before addBox because the builder applies its
            // current offset and mirror state to the box it adds.
            cubes.texOffs(cube.u(), cube.v())
                    .mirror(cube.mirror())
                    .addBox(
                            cube.origin().x(),
                            cube.origin().y(),
                            cube.origin().z(),
                            cube.size().x(),
                            cube.size().y(),
                            cube.size().z(),
                            new CubeDeformation(cube.deformation().x(), cube.deformation().y(), cube.deformation().z())
                    );
        }
        NpcModelDefinition.Pose pose = part.pose();
        // The pose's offset and rotation go into one PartPose. Rotation values are passed as
        // given, with no unit conversion here.
        PartDefinition definition = parent.addOrReplaceChild(
                name,
                cubes,
                PartPose.offsetAndRotation(pose.offset().x(), pose.offset().y(), pose.offset().z(), pose.rotation().x(), pose.rotation().y(), pose.rotation().z())
        );
        // Children are added under this part's definition, so their poses are relative to this
        // part.
        for (Map.Entry<String, NpcModelDefinition.Part> child : part.children().entrySet()) {
            add(definition, child.getKey(), child.getValue(), false);
        }
        // A hat the data declares as a child is kept. Otherwise an empty one is added, so a
        // top-level head always has a hat child.
        if (needsHat && !part.children().containsKey("hat")) {
            definition.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
        }
    }
}
