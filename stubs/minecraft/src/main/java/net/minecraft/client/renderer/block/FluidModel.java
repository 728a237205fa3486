// Stand-in for Minecraft (not served from Maven Central): how a fluid is drawn: its still, flowing and overlay textures and tint.
package net.minecraft.client.renderer.block;

public final class FluidModel {
    private FluidModel() {
    }

    /** The model before its textures are looked up in the atlas. */
    public record Unbaked(net.minecraft.client.resources.model.sprite.Material still,
                          net.minecraft.client.resources.model.sprite.Material flowing,
                          net.minecraft.client.resources.model.sprite.Material overlay,
                          net.minecraft.client.color.block.BlockTintSource tint) {
    }
}
