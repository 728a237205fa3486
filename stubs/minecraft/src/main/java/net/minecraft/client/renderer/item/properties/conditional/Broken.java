// Stand-in for Minecraft (not served from Maven Central): whether the item is about to break.
package net.minecraft.client.renderer.item.properties.conditional;

public record Broken() implements ConditionalItemModelProperty {
    @Override
    public String type() {
        return "minecraft:broken";
    }
}
