// Stand-in for Minecraft (not served from Maven Central): one model a block state shows, as its block state file names it.
package net.minecraft.client.renderer.block.dispatch;


import net.minecraft.resources.Identifier;

public record Variant(Identifier model) {
}
