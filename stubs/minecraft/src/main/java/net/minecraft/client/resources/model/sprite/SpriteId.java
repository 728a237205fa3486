// Stand-in for Minecraft (not served from Maven Central): a sprite of a texture atlas, by atlas and texture id.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

public record SpriteId(Identifier atlas, Identifier texture) {
    public net.minecraft.client.renderer.texture.TextureAtlasSprite sprite() {
        return new net.minecraft.client.renderer.texture.TextureAtlasSprite(atlas, texture);
    }
}
