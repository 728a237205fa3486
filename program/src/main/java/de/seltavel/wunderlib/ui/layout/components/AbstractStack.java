package de.seltavel.wunderlib.ui.layout.components;

import de.seltavel.wunderlib.ui.layout.values.Value;

/**
 * Children in a row (horizontal) or a column (vertical). Along the stack, fixed and fit children
 * take their size and the fill children share what is left; across it, each child takes its size
 * in the whole room and sits where its alignment puts it.
 */
public abstract class AbstractStack<L extends AbstractStack<L>> extends ParentComponent<L> {
    private final boolean horizontal;

    protected AbstractStack(Value width, Value height, boolean horizontal) {
        super(width, height);
        this.horizontal = horizontal;
    }

    public L add(LayoutComponent<?, ?> child) {
        children.add(child);
        return self();
    }

    /** Empty room of the given size along the stack. */
    public L addSpacer(int size) {
        return add(new Empty(horizontal ? Value.fixed(size) : Value.fixed(0), horizontal ? Value.fixed(0) : Value.fixed(size)));
    }

    /** Empty room that takes a share of what is left along the stack. */
    public L addFiller() {
        return add(new Empty(horizontal ? Value.fill() : Value.fixed(0), horizontal ? Value.fixed(0) : Value.fill()));
    }

    private int along(LayoutComponent<?, ?> child, int room) {
        return horizontal ? child.preferredWidth(room) : child.preferredHeight(room);
    }

    private int across(LayoutComponent<?, ?> child, int room) {
        return horizontal ? child.preferredHeight(room) : child.preferredWidth(room);
    }

    private boolean fills(LayoutComponent<?, ?> child) {
        return (horizontal ? child.width : child.height).fills();
    }

    @Override
    public int getContentWidth() {
        return horizontal ? contentAlong() : contentAcross();
    }

    @Override
    public int getContentHeight() {
        return horizontal ? contentAcross() : contentAlong();
    }

    private int contentAlong() {
        int size = 0;
        for (LayoutComponent<?, ?> child : children) size += along(child, 0);
        return size;
    }

    private int contentAcross() {
        int size = 0;
        for (LayoutComponent<?, ?> child : children) size = Math.max(size, across(child, 0));
        return size;
    }

    @Override
    protected void layoutChildren() {
        int roomAlong = horizontal ? innerWidth() : innerHeight();
        int roomAcross = horizontal ? innerHeight() : innerWidth();
        int used = 0;
        int fillers = 0;
        for (LayoutComponent<?, ?> child : children) {
            if (fills(child)) fillers++;
            else used += along(child, roomAlong);
        }
        int left = Math.max(0, roomAlong - used);
        int position = 0;
        int filled = 0;
        for (LayoutComponent<?, ?> child : children) {
            int size;
            if (fills(child)) {
                // The last filler takes the pixels that do not divide evenly.
                filled++;
                size = filled == fillers ? left - (left / fillers) * (fillers - 1) : left / fillers;
            } else {
                size = along(child, roomAlong);
            }
            int cross = across(child, roomAcross);
            int offset = align(horizontal ? child.verticalAlignment : child.horizontalAlignment, roomAcross, cross);
            if (horizontal) place(child, paddingLeft + position, paddingTop + offset, size, cross);
            else place(child, paddingLeft + offset, paddingTop + position, cross, size);
            position += size;
        }
    }

    /** Room with nothing in it. */
    private static final class Empty extends LayoutComponent<ComponentRenderer, Empty> {
        Empty(Value width, Value height) {
            super(width, height, null);
        }

        @Override
        public int getContentWidth() {
            return 0;
        }

        @Override
        public int getContentHeight() {
            return 0;
        }
    }
}
