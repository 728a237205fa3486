// Stand-in for Minecraft (not served from Maven Central): a texture's place in an atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier atlas, Identifier contents) {
}
