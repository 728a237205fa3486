/*
 * Lays children over one another in the padded inner area: a child added with coordinates sits at
 * that offset, and any other child is placed by its horizontal and vertical alignment. The
 * coordinates are kept in a map keyed by the child object, and a child with no entry counts as
 * having an offset of 0, 0 when the content size is measured. The content size is the farthest
 * right and bottom edge that any child reaches at its preferred size with no room offered.
 */
package de.seltavel.wunderlib.ui.layout.components;

import de.seltavel.wunderlib.ui.layout.values.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * Children on top of each other inside the padding: each at its given place, or where its
 * alignment puts it.
 */
public class Container extends ParentComponent<Container> {
    private final Map<LayoutComponent<?, ?>, int[]> positions = new HashMap<>();

    public Container(Value width, Value height) {
        super(width, height);
    }

    public Container addChild(LayoutComponent<?, ?> child) {
        children.add(child);
        return this;
    }

    /** Adds a child at (x, y) inside the padding. */
    public Container addChild(int x, int y, LayoutComponent<?, ?> child) {
        positions.put(child, new int[]{x, y});
        return addChild(child);
    }

    @Override
    public int getContentWidth() {
        int width = 0;
        for (LayoutComponent<?, ?> child : children) {
            int[] at = positions.get(child);
            width = Math.max(width, (at == null ? 0 : at[0]) + child.preferredWidth(0));
        }
        return width;
    }

    @Override
    public int getContentHeight() {
        int height = 0;
        for (LayoutComponent<?, ?> child : children) {
            int[] at = positions.get(child);
            height = Math.max(height, (at == null ? 0 : at[1]) + child.preferredHeight(0));
        }
        return height;
    }

    @Override
    protected void layoutChildren() {
        int roomWidth = innerWidth();
        int roomHeight = innerHeight();
        for (LayoutComponent<?, ?> child : children) {
            int[] at = positions.get(child);
            if (at != null) {
                // A positioned child is offered only the room left after its offset: an inner
                // width of 100 with x = 30 offers it 70.
                place(child, paddingLeft + at[0], paddingTop + at[1],
                        child.preferredWidth(roomWidth - at[0]), child.preferredHeight(roomHeight - at[1]));
            } else {
                // An unpositioned child is offered the whole inner area, and align then shifts it
                // within that area.
                int w = child.preferredWidth(roomWidth);
                int h = child.preferredHeight(roomHeight);
                place(child, paddingLeft + align(child.horizontalAlignment, roomWidth, w),
                        paddingTop + align(child.verticalAlignment, roomHeight, h), w, h);
            }
        }
    }
}
