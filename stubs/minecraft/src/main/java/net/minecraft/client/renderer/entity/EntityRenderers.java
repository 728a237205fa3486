// Stand-in for Minecraft (not served from Maven Central): the game's own entity renderer providers by entity type. The stand-in
// rebuilds those of cows and villagers; the providers that mods register (net.minecraft.standin.ClientHooks.ENTITY_RENDERERS) come first.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.npc.villager.Villager;

public final class EntityRenderers {
    static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = Map.of(
            EntityTypes.COW, (EntityRendererProvider<Cow>) CowRenderer::new,
            EntityTypes.VILLAGER, (EntityRendererProvider<Villager>) VillagerRenderer::new);

    private EntityRenderers() {
    }
}
