// Stand-in for Minecraft (not served from Maven Central): something a layout places: a box with a position and a size.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public interface LayoutElement {
    int getX();

    int getY();

    int getWidth();

    int getHeight();

    void setX(int x);

    void setY(int y);

    default void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    /** Hands each widget in the element (the element itself, if it is one) to the visitor. */
    void visitWidgets(Consumer<AbstractWidget> visitor);
}
