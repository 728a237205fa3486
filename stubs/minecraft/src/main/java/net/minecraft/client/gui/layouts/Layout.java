// Stand-in for Minecraft (not served from Maven Central): an element that places other elements.
package net.minecraft.client.gui.layouts;

public interface Layout extends LayoutElement {
    /** Places the children (inner layouts first) and takes the size they need. */
    void arrangeElements();
}
