// Stand-in for Minecraft (not served from Maven Central): creates the renderer of an entity type when the renderers are built.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What a renderer is built with. */
    class Context {
        private final ResourceManager resourceManager;
        private final Font font;

        public Context(ResourceManager resourceManager, Font font) {
            this.resourceManager = resourceManager;
            this.font = font;
        }

        public ResourceManager getResourceManager() {
            return resourceManager;
        }

        public Font getFont() {
            return font;
        }
    }
}
