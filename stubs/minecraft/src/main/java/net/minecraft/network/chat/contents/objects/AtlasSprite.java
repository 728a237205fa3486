// Stand-in for Minecraft (not served from Maven Central): a sprite of a texture atlas, drawn inside a text.
package net.minecraft.network.chat.contents.objects;

import net.minecraft.resources.Identifier;

public record AtlasSprite(Identifier atlas, Identifier sprite) implements ObjectInfo {
    @Override
    public String description() {
        return "[" + sprite + "@" + atlas + "]";
    }
}
