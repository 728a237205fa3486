package de.seltavel.wover.story.impl.client.model;

import com.mojang.blaze3d.platform.NativeImage;

import de.seltavel.wover.entrypoint.LibWoverStory;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.jetbrains.annotations.ApiStatus;

/**
 * The wisp's body texture, tinted: the source texture's brightness is kept and
 * multiplied with the tint color.
 * <p>
 * The result is cached, one texture per (texture, color) combination. The
 * textures are released on resource reload.
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class WispTextures {
    private static final Identifier RELOADER_ID = LibWoverStory.C.id("wisp_textures");

    /**
     * The minimum brightness of a tinted pixel, so even a dark pixel keeps some
     * of the tint color.
     */
    static final float LIFT = 0.2f;

    /**
     * Cache of made textures. A value equal to its key's source marks a failed make; that texture
     * belongs to the resource manager and not to this cache.
     */
    private static final Map<Key, Identifier> DERIVED = new ConcurrentHashMap<>();

    private record Key(Identifier source, int tint) {}

    private WispTextures() {}

    /** Clears the cache whenever the client resources are reloaded. */
    public static void initialize() {
        ResourceLoader.get(PackType.CLIENT_RESOURCES)
                .registerReloadListener(RELOADER_ID, (ResourceManagerReloadListener) manager -> clear());
    }

    public static void clear() {
        Minecraft minecraft = Minecraft.getInstance();
        DERIVED.forEach(
                (key, id) -> {
                    // Failed entries point at the source texture itself. Releasing it here would
                    // unload a texture this class never registered.
                    if (!id.equals(key.source())) minecraft.getTextureManager().release(id);
                });
        DERIVED.clear();
    }

    /** The tinted replacement of the source texture - the plain one if it fails. */
    public static Identifier of(Identifier source, int tint) {
        // The alpha byte is dropped, so tints differing only in alpha share one entry. For
        // example, 0xFF336699 and 0x00336699 share one entry.
        Key key = new Key(source, tint & 0xFFFFFF);
        Identifier known = DERIVED.get(key);
        if (known != null) {
            return known;
        }
        // A failed make is cached too, so a missing or broken source is read only once until the
        // next reload.
        Identifier made = make(key);
        DERIVED.put(key, made);
        return made;
    }

    private static Identifier make(Key key) {
        Minecraft minecraft = Minecraft.getInstance();
        Optional<Resource> resource = minecraft.getResourceManager().getResource(key.source());
        // If the resource is missing, the plain texture is returned, and that result is cached.
        if (resource.isEmpty()) return key.source();

        try (InputStream in = resource.get().open();
                NativeImage image = NativeImage.read(in)) {
            NativeImage tinted = new NativeImage(image.getWidth(), image.getHeight(), false);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    tinted.setPixel(x, y, tint(image.getPixel(x, y), key.tint()));
                }
            }
            // Registered under this library's namespace, named after the source and the tint
            Identifier id = LibWoverStory.C.id(
                    "wisp/" + path(key.source()) + "_" + String.format(Locale.ROOT, "%06x", key.tint()));
            minecraft.getTextureManager().register(id, new DynamicTexture(id::toString, tinted));
            return id;
        } catch (Exception e) {
            LibWoverStory.C.LOG.warn("Could not make the wisp texture of " + key.source() + ": " + e.getMessage());
            return key.source();
        }
    }

    private static String path(Identifier source) {
        // Reduces the name to characters an identifier path accepts. For example, "minecraft" with
        // "Wisp/A B.png" becomes "minecraft/wisp/a_b.png".
        return (source.getNamespace() + "/" + source.getPath())
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9/._-]", "_");
    }

    /** Multiplies the tint color with the pixel's lifted luminance, keeping the pixel's alpha. */
    static int tint(int argb, int tint) {
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        // Rec. 709 luminance, lifted so that no pixel goes fully black
        float luminance = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        // LIFT 0.2 maps luminance 0..1 onto 0.2..1. Black gives 0.2, white gives 1.0, and 0.5
        // gives 0.6. With tint 0xFF8000 and v 0.6, red is round(153.0) = 153, green is round(76.8)
        // = 77 and blue is 0.
        float v = LIFT + (1f - LIFT) * luminance;
        int red = Math.round(v * ((tint >> 16) & 0xFF));
        int green = Math.round(v * ((tint >> 8) & 0xFF));
        int blue = Math.round(v * (tint & 0xFF));
        // v never exceeds 1, so each channel stays within 0..255 and cannot spill into its
        // neighbour. Alpha is copied unchanged from the source pixel.
        return (argb & 0xFF000000) | (red << 16) | (green << 8) | blue;
    }
}
