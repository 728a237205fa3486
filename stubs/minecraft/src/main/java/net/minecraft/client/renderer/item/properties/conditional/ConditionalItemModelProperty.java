// Stand-in for Minecraft (not served from Maven Central): a yes/no property an item model can switch on.
package net.minecraft.client.renderer.item.properties.conditional;

public interface ConditionalItemModelProperty {
    /** The property's id in model files. */
    String type();
}
