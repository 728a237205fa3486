// Stand-in for Minecraft (not served from Maven Central): the one-value type.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
