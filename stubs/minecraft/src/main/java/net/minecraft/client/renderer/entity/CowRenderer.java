// Stand-in for Minecraft (not served from Maven Central): draws cows with the texture of their variant.
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.animal.cow.CowModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.CowRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.cow.Cow;

public class CowRenderer extends MobRenderer<Cow, CowRenderState, CowModel> {
    public CowRenderer(EntityRendererProvider.Context context) {
        super(context, new CowModel(new ModelPart(List.of(), Map.of("head", new ModelPart(List.of(), Map.of())))), 0.7F);
    }

    @Override
    public CowRenderState createRenderState() {
        return new CowRenderState();
    }

    /** The cow's state is an entity's (the stand-in draws no variant model). */
    @Override
    public void extractRenderState(Cow cow, CowRenderState state, float partialTick) {
        super.extractRenderState(cow, state, partialTick);
    }

    @Override
    public Identifier getTextureLocation(CowRenderState state) {
        return Identifier.withDefaultNamespace("textures/entity/cow/cow.png");
    }
}
