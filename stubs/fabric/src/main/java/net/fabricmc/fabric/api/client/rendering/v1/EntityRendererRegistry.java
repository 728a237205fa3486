// Stand-in for the Fabric API (not served from Maven Central): the renderer provider of an entity type, kept for the stand-in
// client (net.minecraft.standin.ClientHooks.ENTITY_RENDERERS).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.standin.ClientHooks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry {
    private EntityRendererRegistry() {
    }

    public static <E extends Entity> void register(EntityType<? extends E> type, EntityRendererProvider<E> provider) {
        ClientHooks.ENTITY_RENDERERS.put(type, provider);
    }
}
