// Stand-in for Minecraft (not served from Maven Central): where an inventory change is predicted.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY, CLIENT_AND_SERVER
}
