// Stand-in for Mojang's Blaze3D (part of Minecraft, not served from Maven Central): the kinds of input a key mapping can bind.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    /** The code of no key. */
    public static final int UNKNOWN = -1;

    private InputConstants() {
    }

    public enum Type {
        KEYBOARD, MOUSE
    }
}
