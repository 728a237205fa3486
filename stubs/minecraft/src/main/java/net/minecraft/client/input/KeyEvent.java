// Stand-in for Minecraft (not served from Maven Central): a key press as a screen receives it (GLFW key code, scan code, modifier bits).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    private static final int SHIFT = 1;
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_ENTER = 257;
    private static final int KEY_SPACE = 32;
    private static final int KEY_KP_ENTER = 335;

    public boolean isEscape() {
        return key == KEY_ESCAPE;
    }

    /** Enter, the keypad's enter and space choose the focused element. */
    public boolean isSelection() {
        return key == KEY_ENTER || key == KEY_SPACE || key == KEY_KP_ENTER;
    }

    public boolean hasShiftDown() {
        return (modifiers & SHIFT) != 0;
    }
}
