// Stand-in for Minecraft (not served from Maven Central): a texture as a model uses it, drawn translucent or not.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

public record Material(Identifier texture, boolean translucent) {
    public Material(Identifier texture) {
        this(texture, false);
    }
}
