// Stand-in for Minecraft (not served from Maven Central): an object drawn inside a text (a sprite, …).
package net.minecraft.network.chat.contents.objects;

public interface ObjectInfo {
    /** The text shown where the object can't be drawn. */
    String description();
}
