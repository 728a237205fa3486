// Stand-in for Minecraft (not served from Maven Central): what humanoid mob renderers share: copying the held items.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;

public final class HumanoidMobRenderer {
    private HumanoidMobRenderer() {
    }

    public static void extractHumanoidRenderState(Mob mob, HumanoidRenderState state, float partialTick, ItemModelResolver items) {
        state.mainHandItem = items.resolve(mob.getItemInHand(InteractionHand.MAIN_HAND));
        state.offHandItem = items.resolve(mob.getItemInHand(InteractionHand.OFF_HAND));
    }
}
