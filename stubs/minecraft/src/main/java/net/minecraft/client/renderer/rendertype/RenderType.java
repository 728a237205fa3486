// Stand-in for Minecraft (not served from Maven Central): a way of drawing geometry with a texture, by name.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
