package de.seltavel.wunderlib.ui.layout.values;

/**
 * How large a component is along one axis: a fixed number of pixels, the size of its content
 * ({@link #fit()}), or the room its parent gives it ({@link #fill()}; fill components share the
 * room that the others leave).
 */
public final class Value {
    private enum Kind { FIXED, FIT, FILL }

    private static final Value FIT = new Value(Kind.FIT, 0);
    private static final Value FILL = new Value(Kind.FILL, 0);

    private final Kind kind;
    private final int pixels;

    private Value(Kind kind, int pixels) {
        this.kind = kind;
        this.pixels = pixels;
    }

    public static Value fixed(int pixels) {
        return new Value(Kind.FIXED, pixels);
    }

    public static Value fit() {
        return FIT;
    }

    public static Value fill() {
        return FILL;
    }

    public boolean fills() {
        return kind == Kind.FILL;
    }

    /** The size for a component whose content (padding included) takes {@code content} pixels, with {@code room} pixels given. */
    public int calculate(int content, int room) {
        return switch (kind) {
            case FIXED -> pixels;
            case FIT -> content;
            case FILL -> Math.max(0, room);
        };
    }

    @Override
    public String toString() {
        return kind == Kind.FIXED ? pixels + "px" : kind.name().toLowerCase(java.util.Locale.ROOT);
    }
}
