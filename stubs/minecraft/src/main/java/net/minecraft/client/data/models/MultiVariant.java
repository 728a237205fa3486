// Stand-in for Minecraft (not served from Maven Central): the models a block state picks from (one, or a list to pick randomly).
package net.minecraft.client.data.models;

import java.util.List;


import net.minecraft.client.renderer.block.dispatch.Variant;

public record MultiVariant(List<Variant> variants) {
}
