// Stand-in for Minecraft (not served from Maven Central): a texture the client holds; nothing is uploaded.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
