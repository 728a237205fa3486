// Stand-in for Minecraft (not served from Maven Central): what clicking a text does.
package net.minecraft.network.chat;

public sealed interface ClickEvent {
    record OpenFile(String path) implements ClickEvent {
    }

    record RunCommand(String command) implements ClickEvent {
    }
}
