// Stand-in for Minecraft (not served from Maven Central): how an element sits in its cell: its horizontal and vertical alignment
// (0 = start, 0.5 = centre, 1 = end).
package net.minecraft.client.gui.layouts;

public class LayoutSettings {
    float xAlignment;
    float yAlignment;

    public LayoutSettings alignHorizontallyCenter() {
        xAlignment = 0.5F;
        return this;
    }
}
