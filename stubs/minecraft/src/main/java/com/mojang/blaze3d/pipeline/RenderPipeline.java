// Stand-in for Mojang's Blaze3D (part of Minecraft, not served from Maven Central): a named way of drawing; nothing is drawn here.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location) {
}
