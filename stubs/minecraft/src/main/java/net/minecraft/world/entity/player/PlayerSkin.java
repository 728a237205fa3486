// Stand-in for Minecraft (not served from Maven Central): a player's skin texture and model shape.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier texture, boolean slim) {
}
