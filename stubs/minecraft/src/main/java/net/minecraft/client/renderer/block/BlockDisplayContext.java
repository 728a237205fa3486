// Stand-in for Minecraft (not served from Maven Central): the situation a block model is shown in outside the level.
package net.minecraft.client.renderer.block;

public record BlockDisplayContext(String name) {
}
