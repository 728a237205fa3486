package de.seltavel.wover.story.impl.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.ApiStatus;

/**
 * Draws an NPC icon from its full source image at any on-screen size.
 * Source sizes are cached; {@link #clear()} drops them.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class NpcFaceIcons {
    private NpcFaceIcons() {
    }

    private record Size(int width, int height) {
    }

    /**
     * Misses are cached as empty too, so a missing or unreadable icon is looked up once and then
     * stays absent until clear().
     */
    private static final Map<Identifier, Optional<Size>> SIZES = new HashMap<>();

    /**
     * Drops the cached icon sizes.
     */
    public static void clear() {
        // After this, the next draw of each icon re-reads its image from the resource manager.
        SIZES.clear();
    }

    private static Optional<Size> sizeOf(Identifier icon) {
        return SIZES.computeIfAbsent(icon, key -> {
            Optional<Resource> resource =
                    Minecraft.getInstance().getResourceManager().getResource(key);
            if (resource.isEmpty()) {
                return Optional.empty();
            }
            // The whole image is decoded only to learn its size; try-with-resources closes both
            // the stream and the native image.
            try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
                return Optional.of(new Size(image.getWidth(), image.getHeight()));
            } catch (Exception e) {
                return Optional.empty();
            }
        });
    }

    /**
     * Draws {@code icon} at {@code size} x {@code size} on screen, tinted
     * with {@code color}. Returns false when there is no icon or its image
     * cannot be read.
     */
    public static boolean draw(GuiGraphicsExtractor graphics, Optional<Identifier> icon, int x, int y, int size, int color) {
        if (icon.isEmpty()) {
            return false;
        }
        // The icon's own pixels are its resolution: blitting the whole
        // source region maps it onto size x size.
        Optional<Size> source = sizeOf(icon.get());
        if (source.isEmpty()) {
            return false;
        }
        Size s = source.get();
        // The whole source (s.width x s.height) is scaled into size x size on screen, so a
        // non-square image is stretched to a square.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                icon.get(),
                x,
                y,
                0.0F,
                0.0F,
                size,
                size,
                s.width(),
                s.height(),
                s.width(),
                s.height(),
                color
        );
        return true;
    }
}
