package de.seltavel.wunderlib.ui.layout.values;

/**
 * A rectangle in GUI pixels: its top left corner and its size.
 */
public class Rectangle {
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    public Rectangle(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    public boolean contains(double x, double y) {
        return x >= left && y >= top && x < right() && y < bottom();
    }

    /** The part that lies in both rectangles (empty, at this one's corner, when they do not meet). */
    public Rectangle intersect(Rectangle other) {
        int l = Math.max(left, other.left);
        int t = Math.max(top, other.top);
        int r = Math.min(right(), other.right());
        int b = Math.min(bottom(), other.bottom());
        return r <= l || b <= t ? new Rectangle(left, top, 0, 0) : new Rectangle(l, t, r - l, b - t);
    }

    public boolean sameSize(Rectangle other) {
        return width == other.width && height == other.height;
    }

    @Override
    public String toString() {
        return "[" + left + ", " + top + ", " + width + " x " + height + "]";
    }
}
