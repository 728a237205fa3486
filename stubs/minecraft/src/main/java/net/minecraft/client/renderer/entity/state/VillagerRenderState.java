// Stand-in for Minecraft (not served from Maven Central): a villager's state for one frame: its type, profession and level.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.npc.villager.VillagerData;

public class VillagerRenderState extends LivingEntityRenderState {
    public VillagerData villagerData;
}
