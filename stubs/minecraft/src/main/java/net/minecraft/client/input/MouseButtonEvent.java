// Stand-in for Minecraft (not served from Maven Central): a mouse button press or release at a GUI position (button index, modifier bits).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }
}
