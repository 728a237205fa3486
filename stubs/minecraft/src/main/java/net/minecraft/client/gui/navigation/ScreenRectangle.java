// Stand-in for Minecraft (not served from Maven Central): a rectangle on the screen.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
}
