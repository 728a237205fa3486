// Stand-in for Minecraft (not served from Maven Central): the renderer of each entity type, built on first use from the registered
// providers (net.minecraft.standin.ClientHooks.ENTITY_RENDERERS).
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.standin.ClientHooks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<T> provider = (EntityRendererProvider<T>) ClientHooks.ENTITY_RENDERERS.get(type);
            if (provider == null) throw new IllegalStateException("No renderer is registered for " + type);
            Minecraft minecraft = Minecraft.getInstance();
            return provider.create(new EntityRendererProvider.Context(minecraft.getResourceManager(), minecraft.font));
        });
    }
}
