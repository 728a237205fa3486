// Stand-in for Minecraft (not served from Maven Central): a cow variant (its look), an entry of a data-pack registry.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.resources.Identifier;

public record CowVariant(Identifier texture) {
}
