// Stand-in for Minecraft (not served from Maven Central): draws villagers with their type's skin, and their clothing over it.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;

/**
 * The model has no parts in this stub, unlike Minecraft's villager model, and only the profession
 * layer is added, without the head or held-item layers.
 */
public class VillagerRenderer extends MobRenderer<Villager, VillagerRenderState, EntityModel<VillagerRenderState>> {
    public VillagerRenderer(EntityRendererProvider.Context context) {
        super(context, new EntityModel<>(new ModelPart(List.of(), Map.of())) {
        }, 0.5F);
        addLayer(new VillagerProfessionLayer<>(this, context.getResourceManager()));
    }

    @Override
    public VillagerRenderState createRenderState() {
        return new VillagerRenderState();
    }

    @Override
    public void extractRenderState(Villager villager, VillagerRenderState state, float partialTick) {
        super.extractRenderState(villager, state, partialTick);
        state.villagerData = villager.getVillagerData();
    }

    @Override
    public Identifier getTextureLocation(VillagerRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/villager/villager.png");
    }
}
