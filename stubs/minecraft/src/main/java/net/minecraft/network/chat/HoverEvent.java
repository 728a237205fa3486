// Stand-in for Minecraft (not served from Maven Central): what hovering over a text shows.
package net.minecraft.network.chat;

public sealed interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
