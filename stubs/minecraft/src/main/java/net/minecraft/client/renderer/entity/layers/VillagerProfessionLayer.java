// Stand-in for Minecraft (not served from Maven Central): the villager's type and profession clothing over its skin; the texture
// of each piece is found by its kind and registry entry, and the piece is submitted with the parent's model (nothing is drawn).
package net.minecraft.client.renderer.entity.layers;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class VillagerProfessionLayer<S extends LivingEntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    private final ResourceManager resourceManager;

    public VillagerProfessionLayer(RenderLayerParent<S, M> renderer, ResourceManager resourceManager) {
        super(renderer);
        this.resourceManager = resourceManager;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords, S state, float yRot, float xRot) {
        if (state.isInvisible || !(state instanceof VillagerRenderState villager) || villager.villagerData == null) return;
        int overlayCoords = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
        for (Identifier texture : List.of(getIdentifier("type", villager.villagerData.type()), getIdentifier("profession", villager.villagerData.profession()))) {
            submitNodeCollector.submitModel(getParentModel(), state, poseStack, RenderTypes.entityCutout(texture), lightCoords, overlayCoords, -1, state.outlineColor);
        }
    }

    /** textures/entity/villager/{kind}/{entry path}.png in the entry's namespace. */
    public Identifier getIdentifier(String kind, Holder<?> holder) {
        Identifier id = holder.unwrapKey().orElseThrow().identifier();
        return id.withPath("textures/entity/villager/" + kind + "/" + id.getPath() + ".png");
    }
}
