// Stand-in for Minecraft (not served from Maven Central): the renderer of each entity type, built on first use from the registered
// providers (net.minecraft.standin.ClientHooks.ENTITY_RENDERERS, else the game's own in EntityRenderers), and the drawing of an
// entity in a level frame through its renderer.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.standin.ClientHooks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<T> provider = (EntityRendererProvider<T>) provider(type);
            if (provider == null) throw new IllegalStateException("No renderer is registered for " + type);
            Minecraft minecraft = Minecraft.getInstance();
            return provider.create(new EntityRendererProvider.Context(minecraft.getResourceManager(), minecraft.font));
        });
    }

    /** Whether the type has a renderer: the stand-in has those that mods registered and the game's own that it rebuilds. */
    public boolean hasRenderer(EntityType<?> type) {
        return provider(type) != null;
    }

    private static Object provider(EntityType<?> type) {
        Object provider = ClientHooks.ENTITY_RENDERERS.get(type);
        return provider != null ? provider : EntityRenderers.PROVIDERS.get(type);
    }

    /** Draws the entity in a level frame: its renderer fills a render state for the frame, then submits it. */
    public <T extends Entity> void submit(T entity, float partialTick, CameraRenderState camera, PoseStack poseStack, SubmitNodeCollector collector) {
        submit(getRenderer(entity), entity, partialTick, camera, poseStack, collector);
    }

    private static <T extends Entity, S extends EntityRenderState> void submit(EntityRenderer<T, S> renderer, T entity, float partialTick,
                                                                               CameraRenderState camera, PoseStack poseStack, SubmitNodeCollector collector) {
        renderer.submit(renderer.createRenderState(entity, partialTick), poseStack, collector, camera);
    }
}
