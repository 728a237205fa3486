// Stand-in for Minecraft (not served from Maven Central): a texture variable of a model ("#particle").
package net.minecraft.client.data.models.model;

public record TextureSlot(String id) {
    public static final TextureSlot PARTICLE = create("particle");
    public static final TextureSlot LAYER0 = create("layer0");

    public static TextureSlot create(String id) {
        return new TextureSlot(id);
    }
}
